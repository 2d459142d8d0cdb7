package com.garvanex.recording

/**
 * The recording timeline: a recording is a chain of [Run]s and elapses only
 * while a run is open.
 */
object Timeline {
    /** Total elapsed recording time, counting the open run up to [now]. */
    fun elapsed(runs: List<Run>, now: Long): Long =
        runs.sumOf { ((it.end ?: now).coerceAtMost(now) - it.start).coerceAtLeast(0) }

    /** Open a run at [now] — unless one is already open. */
    fun open(runs: List<Run>, now: Long): List<Run> =
        // A run that never closed is still open; opening must never stack a
        // second.
        if (runs.isNotEmpty() && runs.last().end == null) runs else runs + Run(now, null)

    /** Seal the open run at [now], if any. */
    fun close(runs: List<Run>, now: Long): List<Run> =
        runs.map { if (it.end == null) it.copy(end = now.coerceAtLeast(it.start)) else it }
}
