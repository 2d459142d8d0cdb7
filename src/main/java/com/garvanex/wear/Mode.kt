package com.garvanex.wear

/** What the wrist was recording on, keyed by a wire string so unknowns fall back safely. */
enum class Mode(val wire: String) {
    ONLINE("online"),
    PC("pc"),

    /** Anything not recognised. */
    UNKNOWN(""),
    ;

    companion object {
        /**
         * Null or any unrecognised string gives UNKNOWN.
         */
        fun of(wire: String?): Mode = entries.firstOrNull { it.wire == wire } ?: UNKNOWN
    }
}
