package com.garvanex.wear

/**
 * State of the phone's calendar as seen from the watch.
 */
enum class Calendar {
    OK,

    /**
     * A known state, unlike UNKNOWN below.
     */
    NONE,

    /** Nothing can be said about the calendar. */
    UNKNOWN,
}
