package com.garvanex.recording

import java.io.File

/**
 * Where recordings live on disk, one triplet per recording —
 * `<dir>/<id>.aac` the encoder's raw stream, `<dir>/<id>.m4a` the converted
 * audio, and `<dir>/<id>.json` the metadata the other two hang off.
 */
class RecordingStore(private val dir: File) {
    init { dir.mkdirs() }

    fun raw(id: String): File = File(dir, "$id.aac")
    fun audio(id: String): File = File(dir, "$id.m4a")
    private fun meta(id: String): File = File(dir, "$id.json")

    /** Space available to the app. */
    val freeBytes: Long get() = dir.usableSpace

    /** Write the metadata file through a temporary file and a rename. */
    fun save(m: RecordingMeta) = synchronized(LOCK) {
        // The ".tmp" name is not matched by list()'s ".json" filter, so a half-written save is
        // never loaded.
        val tmp = File(dir, "${m.id}.tmp")
        tmp.writeText(Json.write(m.toMap()))
        // A failed rename throws IllegalStateException and leaves the previous metadata file in
        // place.
        check(tmp.renameTo(meta(m.id))) { "cannot save recording ${m.id}" }
    }

    fun load(id: String): RecordingMeta? {
        if (!RecordingMeta.validId(id)) return null
        val f = meta(id)
        if (!f.isFile) return null
        return Json.read(f.readText())?.let(RecordingMeta::fromMap)
    }

    /**
     * A null from listFiles, when the directory cannot be read, gives an empty list; unreadable or
     * invalid files are skipped. Oldest first.
     */
    fun list(): List<RecordingMeta> = (dir.listFiles { f -> f.name.endsWith(".json") }
        ?: emptyArray())
        .mapNotNull { load(it.name.removeSuffix(".json")) }
        .sortedBy { it.startedAt }

    fun delete(id: String) {
        if (!RecordingMeta.validId(id)) return
        // finishLocked calls this while already holding LOCK; JVM monitors are reentrant, so the
        // nested lock does not deadlock.
        synchronized(LOCK) {
            raw(id).delete()
            audio(id).delete()
            meta(id).delete()
        }
    }

    /**
     * Convert a raw stream into an `.m4a`, close the timeline at [endedAt] and
     * save the metadata as done; the raw file is deleted afterwards. Null when
     * the stream held nothing, or when the conversion failed, in which case the
     * raw file is left in place.
     *
     * Runs under the lock so that finishing does not interleave with deleting.
     */
    fun finish(m: RecordingMeta, endedAt: Long): RecordingMeta? = synchronized(LOCK) {
        finishLocked(m, endedAt)
    }

    private fun finishLocked(m: RecordingMeta, endedAt: Long): RecordingMeta? {
        // A recording already finished is returned as stored.
        load(m.id)?.let { if (it.done) return it }
        val raw = raw(m.id)
        // Nothing was encoded.
        if (raw.length() == 0L) {
            // Keep the recording if its audio has already been published.
            if (!audio(m.id).isFile) delete(m.id)
            return null
        }

        // Convert into a temporary file and rename it, so an interrupted
        // conversion never leaves a file that reads as a recording.
        val wip = File(dir, "${m.id}.part")
        try {
            AacToM4a.convert(raw, wip)
        } catch (e: Exception) {
            wip.delete()
            return null
        }
        // On a failed rename the metadata stays not done and the raw file stays, so recover can
        // try again.
        if (!wip.renameTo(audio(m.id))) return null

        val done = m.copy(runs = Timeline.close(m.runs, endedAt), done = true)
        // Metadata is marked done before the raw file goes, so a crash in between still leaves the
        // raw stream for a retry.
        save(done)
        raw.delete()
        return done
    }

    /**
     * Finish every recording that was never finished, except [active], ending
     * its open run at the raw file's last modification (or its start).
     */
    fun recover(active: String?): List<RecordingMeta> = list()
        .filter { !it.done && it.id != active }
        .mapNotNull { finish(it, maxOf(raw(it.id).lastModified(), it.startedAt)) }

    private companion object {
        // Guards saving, deleting and finishing recordings.
        val LOCK = Any()
    }
}
