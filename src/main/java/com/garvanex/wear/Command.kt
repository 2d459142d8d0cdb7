package com.garvanex.wear

/**
 * A command from the watch to the phone; [wire] is its name on the link.
 */
enum class Command(val wire: String) {
    /**
     * The wire strings are what travels on the link; renaming one changes what is sent.
     */
    START("start"),
    PAUSE("pause"),
    RESUME("resume"),
    STOP("stop"),
    SYNC("sync"),
}
