package com.garvanex.wear

/** Who produced the event. Absent for [EventType.MEMO]. */
enum class Source(val wire: String) { PHONE("phone"), WATCH("watch") }
