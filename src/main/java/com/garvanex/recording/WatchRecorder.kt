package com.garvanex.recording

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Recording, as seen by the rest of the app.
 *
 * Commands go to the [RecorderService]; the service reports back through
 * [set] and [emit], and [phase] and [current] hold the latest state.
 */
object WatchRecorder {

    /** Why a recording stopped. */
    enum class Failure {
        /** The storage for recordings is full. */
        NO_SPACE,

        /** The microphone could not be used. */
        MICROPHONE,

        /** Saving the recording failed. */
        SAVE,
    }

    /** Hears what the service did, on the main thread. */
    interface Listener {
        /** The phase or the current recording has changed. */
        fun onChange() {}

        /** The recording was finished, ready in the store. */
        fun onSaved(recording: RecordingMeta) {}

        /** A recording failed. */
        fun onFailed(reason: Failure) {}

        /** The recording has gone silent. */
        fun onSilent() {}
    }

    enum class Phase {
        IDLE,
        RECORDING,
        PAUSED,
        SAVING,
    }

    /**
     * Changes only through set, from the service; the checks below use this last reported phase,
     * which can lag what the service is doing.
     */
    var phase: Phase = Phase.IDLE
        private set

    var current: RecordingMeta? = null
        private set

    /**
     * A copy-on-write list lets listeners be added or removed while emit is iterating.
     */
    private val listeners = CopyOnWriteArrayList<Listener>()
    private val main = Handler(Looper.getMainLooper())

    fun addListener(listener: Listener) {
        // Registering the same listener twice does not double its callbacks.
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /** Where recordings live. */
    fun store(context: Context): RecordingStore =
        RecordingStore(File(context.applicationContext.filesDir, "recordings"))

    /** How much is on the current recording, counting time that is still running. */
    fun elapsedMs(now: Long = System.currentTimeMillis()): Long =
        current?.durationMs(now) ?: 0

    /** Start a recording. A no-op unless idle. */
    fun start(context: Context, extra: Map<String, String>) {
        if (phase != Phase.IDLE) return
        val intent = command(context, "com.garvanex.recording.START")
        // Each entry travels as a string extra keyed "extra." plus its own key.
        for ((key, value) in extra) intent.putExtra("extra.$key", value)
        // A foreground-service start, since recording begins with no service running; Android then
        // expects the service to call startForeground promptly.
        context.startForegroundService(intent)
    }

    fun pause(context: Context) = send(context, "com.garvanex.recording.PAUSE", Phase.RECORDING)

    fun resume(context: Context) = send(context, "com.garvanex.recording.RESUME", Phase.PAUSED)

    fun stop(context: Context) {
        // Ignored while idle or saving.
        if (phase != Phase.RECORDING && phase != Phase.PAUSED) return
        context.startService(command(context, "com.garvanex.recording.STOP"))
    }

    /** Only act on a phase we already believe — a stale action is dropped. */
    private fun send(context: Context, action: String, needs: Phase) {
        if (phase == needs) context.startService(command(context, action))
    }

    private fun command(context: Context, action: String) =
        Intent(context, RecorderService::class.java).setAction(action)

    internal fun set(phase: Phase, current: RecordingMeta?) {
        this.phase = phase
        this.current = current
        // Listeners are told only after both fields are updated.
        emit { onChange() }
    }

    internal fun emit(call: Listener.() -> Unit) {
        // Posted, so listeners run on the main thread after set returns and may see a newer phase
        // or recording than the one that triggered them.
        main.post { for (l in listeners) l.call() }
    }
}
