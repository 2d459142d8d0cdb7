package com.garvanex.recording

/**
 * Decides when a recording has gone silent: a full window of buffer peaks in
 * which too small a share of buffers is loud.
 *
 * Pure arithmetic over the peaks the caller already has: no framework types,
 * no clock.
 */
class SilenceDetector(
    /** Analysis buffers in the window. */
    private val window: Int = 600,
    /** 16-bit peak amplitude at which a buffer counts as loud. */
    private val loudPeak: Int = LOUD_PEAK,
    /** Fraction of the window that must be loud for it not to read as silence. */
    private val maxLoudShare: Double = 0.02,
) {
    /**
     * Always the number of true entries in loud.
     */
    private var count = 0
    private val loud = ArrayDeque<Boolean>()

    /** Offer one buffer's peak amplitude. True once a full window has too few loud buffers. */
    fun add(peak: Int): Boolean {
        // A peak exactly at the threshold counts as loud.
        val isLoud = peak >= loudPeak
        // With the defaults, silence means fewer than 12 loud buffers (600 × 0.02) among the last
        // 600, and nothing is reported before 600 buffers have arrived.
        loud.addLast(isLoud)
        if (isLoud) count++
        if (loud.size > window && loud.removeFirst()) count--
        if (loud.size < window || count >= window * maxLoudShare) return false
        // Start a new window, so silence is reported once per window.
        reset()
        return true
    }

    /**
     * Drops the partial window, so a full window must pass again before silence can be reported.
     */
    fun reset() {
        loud.clear()
        count = 0
    }

    companion object {
        /** Default peak amplitude at which a buffer counts as loud. */
        const val LOUD_PEAK = 328
    }
}
