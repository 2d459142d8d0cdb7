package com.garvanex.wear

/** The event kinds and their names on the wire. */
enum class EventType(val wire: String) {
    /**
     * The wire string is what gets sent, so changing it changes the format.
     */
    HIGHLIGHT("highlight"),

    MEMO("memo"),
}
