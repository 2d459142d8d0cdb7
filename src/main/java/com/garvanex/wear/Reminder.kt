package com.garvanex.wear

/** A meeting reminder the watch schedules as an OS alarm. */
data class Reminder(
    /** `<meeting id>@<startsAt>`: a moved meeting is a different reminder. */
    val key: String,
    val at: Long,
    val meeting: Meeting,
)
