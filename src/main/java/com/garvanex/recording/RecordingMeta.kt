package com.garvanex.recording

/** One row of the recordings list. */
data class RecordingMeta(
    val id: String,
    val startedAt: Long,
    val runs: List<Run>,
    /** True once finalization has converted and published the audio file. */
    val done: Boolean = false,
    /** Caller-supplied payload round-tripped verbatim. */
    val extra: Map<String, String> = mapOf(),
) {
    /** Elapsed recording time. */
    fun durationMs(now: Long): Long = Timeline.elapsed(runs, now)

    /**
     * The keys and shapes written here are the ones fromMap reads back; an open run is stored with
     * a null end.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "id" to id,
        "startedAt" to startedAt,
        "runs" to runs.map { mapOf("start" to it.start, "end" to it.end) },
        "done" to done,
        "extra" to extra,
    )

    companion object {
        // Ids become file names in RecordingStore, so only letters, digits and dashes are
        // accepted, which keeps slashes and dots out of paths.
        private val ID = Regex("[A-Za-z0-9-]{1,64}")

        fun validId(id: String) = ID.matches(id)

        /**
         * A fresh recording id — [now] in base 36, a dash, and the low 24 bits
         * of [random] in base 36.
         */
        fun newId(now: Long, random: Long): String =
            "w${now.toString(36)}-${(random and 0xFFFFFF).toString(36)}"

        fun fromMap(map: Map<String, Any?>): RecordingMeta? {
            val id = map["id"] as? String ?: return null
            // Any Number is accepted, so the numeric type the parser produces for a JSON number
            // does not matter.
            val startedAt = (map["startedAt"] as? Number)?.toLong() ?: return null
            if (!validId(id)) return null
            // A run without a numeric start is dropped rather than failing the whole record.
            val runs = (map["runs"] as? List<*>).orEmpty().mapNotNull { r ->
                val run = r as? Map<*, *> ?: return@mapNotNull null
                val start = (run["start"] as? Number)?.toLong() ?: return@mapNotNull null
                Run(start, (run["end"] as? Number)?.toLong())
            }
            val extra = (map["extra"] as? Map<*, *>).orEmpty()
                .mapNotNull { (k, v) -> if (k is String && v is String) k to v else null }
                .toMap()
            // Only a literal true marks the recording done; a missing or odd value reads as false.
            return RecordingMeta(id, startedAt, runs, map["done"] == true, extra)
        }
    }
}
