package com.garvanex.wear

/** Paths, keys and constants shared with the phone app. */
object Protocol {
    /** Capability the phone app advertises. */
    const val PHONE_CAPABILITY = "garvanex_phone"

    const val STATE = "/garvanex/state"

    const val COMMAND = "/garvanex/cmd"

    const val ACK = "/garvanex/ack/"

    const val RECORDING = "/garvanex/rec/"

    const val EVENT = "/garvanex/event/"

    const val ALERT = "/garvanex/alert"

    const val REPLY = "/garvanex/reply"

    const val AUDIO = "audio"

    const val JSON = "json"

    /** Contract version this build speaks. */
    const val VERSION = 1

    /** A live state older than this is treated as gone. */
    const val STALE_MS = 120_000L
}

/**
 * "v" is the same version key fromMap checks.
 */
fun commandMap(id: String, command: Command, at: Long): Map<String, Any?> =
    mapOf(
        "v" to Protocol.VERSION,
        "id" to id,
        "cmd" to command.wire,
        "at" to at,
    )

/**
 * ownerId may be null, so "owner" can be present with a null value.
 */
fun recordingMap(id: String, startedAt: Long, durationMs: Long, mode: Mode, ownerId: String?): Map<String, Any?> =
    mapOf(
        "v" to Protocol.VERSION,
        "id" to id,
        "startedAt" to startedAt,
        "durationMs" to durationMs,
        "mode" to mode.wire,
        "owner" to ownerId,
    )

/** Reads a map value as a Long, or null when it is not a number. */
internal fun Any?.asLong(): Long? = (this as? Number)?.toLong()
