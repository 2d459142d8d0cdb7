package com.garvanex.wear

/** One calendar meeting. */
data class Meeting(
    val id: String,
    val title: String,
    val startsAt: Long,
    val endsAt: Long,
)
