package com.garvanex.recording

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** JSON text to and from plain maps and lists, on the platform's org.json. */
object Json {
    /**
     * The object in [text] as a map: nested objects as maps, arrays as lists, JSON null as null.
     * Null when the text is not a JSON object.
     */
    fun read(text: String): Map<String, Any?>? = try {
        map(JSONObject(text))
    } catch (e: JSONException) {
        null
    }

    /** Strings, numbers, booleans, null, and nested maps and lists of them. */
    fun write(map: Map<String, Any?>): String = json(map).toString()

    private fun map(o: JSONObject): Map<String, Any?> =
        o.keys().asSequence().associateWith { plain(o.get(it)) }

    private fun plain(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONObject -> map(value)
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        else -> value
    }

    private fun json(value: Any?): Any = when (value) {
        null -> JSONObject.NULL
        is Map<*, *> -> JSONObject().apply { value.forEach { (k, v) -> put(k.toString(), json(v)) } }
        is List<*> -> JSONArray().apply { value.forEach { put(json(it)) } }
        else -> value
    }
}
