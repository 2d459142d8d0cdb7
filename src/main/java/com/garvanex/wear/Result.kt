package com.garvanex.wear

/** Outcome carried in a [Reply]. Unknown wire values map to [ERROR]. */
enum class Result(val wire: String) {
    OK("ok"),
    OPEN_PHONE("openPhone"),
    NO_MIC("noMic"),
    NEED_NOTICE("needNotice"),
    BUSY("busy"),
    ERROR("error");

    companion object {
        /**
         * A null, unknown or differently cased wire value yields ERROR and never throws.
         */
        fun of(wire: String?): Result = entries.firstOrNull { it.wire == wire } ?: ERROR
    }
}
