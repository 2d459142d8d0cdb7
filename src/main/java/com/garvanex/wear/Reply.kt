package com.garvanex.wear

/** An answer carried as a [Result], matched by [id]. */
data class Reply(val id: String, val result: Result) {
    companion object {
        fun fromMap(map: Map<String, Any?>): Reply? {
            // Null only when id is absent or not a string; any other result becomes ERROR.
            val id = map["id"] as? String ?: return null
            return Reply(id, Result.of(map["result"] as? String))
        }
    }
}
