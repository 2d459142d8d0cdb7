package com.garvanex.wear

import com.garvanex.recording.WatchRecorder

/** What a glance surface can do about a live recording. */
sealed interface Current {

    /** The phone owns this take. */
    data class OnPhone(val paused: Boolean, val elapsedMs: Long, val mode: Mode) : Current

    /** The watch owns this take, and its own stopwatch is the truth. */
    data class OnWatch(
        val phase: WatchRecorder.Phase,
        val elapsedMs: Long,
        val mode: Mode,
    ) : Current

    /** Nothing is recording here. */
    data class Idle(val phoneUnheard: Boolean) : Current
}
