package com.garvanex.wear

/** What the tile and the complication show. */
sealed interface Glance {
    /**
     * As data objects, these compare equal to themselves and print by name.
     */
    data object NotSynced : Glance

    data object NoCalendar : Glance

    /** Live; the elapsed time is the watch's own. */
    data class Recording(val paused: Boolean, val elapsedMs: Long) : Glance

    data object NoMeetings : Glance

    data class Next(val meeting: Meeting) : Glance
}
