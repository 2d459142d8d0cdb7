package com.garvanex.wear

/**
 * An event in a [Mode] session, from either the phone or the watch.
 */
data class WatchEvent(
    val id: String,
    val type: EventType,
    val at: Long,
    /** Absent for [EventType.MEMO]. */
    val source: Source?,
    /** Session start time; 0 means "no session". */
    val sessionStartedAt: Long,
    /** Timeline offset; -1 when not set. */
    val offsetMs: Long,
    val text: String,
    val mode: Mode,
    /** Owner id, or null. */
    val ownerId: String?,
) {
    /**
     * Source and owner stay in the map as null entries rather than being dropped; v is always 1.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "v" to Protocol.VERSION,
        "id" to id,
        "type" to type.wire,
        "at" to at,
        "source" to source?.wire,
        "sessionStartedAt" to sessionStartedAt,
        "offsetMs" to offsetMs,
        "text" to text,
        "mode" to mode.wire,
        "owner" to ownerId,
    )

    companion object {
        // Counted in UTF-16 chars after trimming, so "  abc  " becomes "abc" and 2,500 chars keep
        // the first 2,000, which can split a surrogate pair.
        const val MAX_TEXT = 2_000

        /** Builds a memo outside any session; the text is trimmed and capped at [MAX_TEXT]. */
        fun memo(
            id: String,
            text: String,
            at: Long,
            mode: Mode,
            ownerId: String?,
        ): WatchEvent = WatchEvent(
            id = id,
            type = EventType.MEMO,
            at = at,
            source = null,
            sessionStartedAt = 0,
            offsetMs = -1,
            text = text.trim().take(MAX_TEXT),
            mode = mode,
            ownerId = ownerId,
        )
    }
}
