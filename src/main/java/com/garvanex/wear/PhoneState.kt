package com.garvanex.wear

/**
 * Decoded snapshot of the phone's recording state. The watch decides staleness with its own
 * clock: [stale] once an active state has been silent for longer than [Protocol.STALE_MS].
 */
data class PhoneState(
    val phase: PhonePhase,
    /** Phone's elapsed recording time as of [sentAt]. */
    val elapsedMs: Long,
    val sentAt: Long,
    val sessionStartedAt: Long,
    val mode: Mode,
    val ownerId: String?,
    val calendar: Calendar,
    val meetings: List<Meeting>,
    val summariesLeft: Int?,
) {
    /** Whether this snapshot describes a live session. */
    val active: Boolean
        get() = phase == PhonePhase.RECORDING || phase == PhonePhase.PAUSED

    /**
     * Only RECORDING or PAUSED can go stale. With sentAt 0, the state is stale from now = 120_001.
     */
    fun stale(now: Long): Boolean = active && now - sentAt > Protocol.STALE_MS

    /** Elapsed time at [now], advanced by the watch's own clock while the phone is recording. */
    fun elapsedAt(now: Long): Long =
        if (phase == PhonePhase.RECORDING) {
            // If the watch clock is behind sentAt, the extra time is clamped to 0 so the count
            // never runs backwards. For example, elapsedMs 5_000, sentAt 10_000 and now 9_000 give
            // 5_000.
            elapsedMs + (now - sentAt).coerceAtLeast(0L)
        } else {
            // A paused session keeps its frozen time.
            elapsedMs
        }

    companion object {
        /**
         * Parses a state map, or null when its version is not supported or its phase or sentAt
         * is missing or unknown.
         *
         * A malformed meeting is skipped, an unknown calendar value becomes UNKNOWN and a
         * negative summary count is dropped.
         */
        fun fromMap(map: Map<String, Any?>): PhoneState? {
            // Rejects a missing or non-numeric "v" and any other version, including newer ones.
            if ((map["v"].asLong() ?: return null) != Protocol.VERSION.toLong()) return null
            val phase = PhonePhase.entries.firstOrNull {
                // A missing or non-string phase matches no entry, so it yields null.
                it.name.equals(map["phase"] as? String, ignoreCase = true)
            } ?: return null
            val sentAt = map["sentAt"].asLong() ?: return null

            val meetings = (map["meetings"] as? List<*>).orEmpty()
                .mapNotNull { raw ->
                    val m = raw as? Map<String, Any?> ?: return@mapNotNull null
                    val id = m["id"] as? String ?: return@mapNotNull null
                    val startsAt = m["startsAt"].asLong() ?: return@mapNotNull null
                    Meeting(
                        id = id,
                        title = m["title"] as? String ?: "",
                        startsAt = startsAt,
                        endsAt = m["endsAt"].asLong() ?: startsAt,
                    )
                }
                .sortedBy { it.startsAt }

            return PhoneState(
                phase = phase,
                elapsedMs = (map["elapsedMs"].asLong() ?: 0L).coerceAtLeast(0L),
                sentAt = sentAt,
                sessionStartedAt = map["sessionStartedAt"].asLong() ?: 0L,
                mode = Mode.of(map["mode"] as? String),
                ownerId = map["owner"] as? String,
                calendar = Calendar.entries.firstOrNull {
                    it.name.equals(map["calendar"] as? String, ignoreCase = true)
                } ?: Calendar.UNKNOWN,
                meetings = meetings,
                summariesLeft = map["summariesLeft"]
                    .asLong()
                    ?.toInt()
                    ?.takeIf { it >= 0 },
            )
        }
    }
}
