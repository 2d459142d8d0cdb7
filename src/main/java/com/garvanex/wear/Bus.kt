package com.garvanex.wear

import android.os.Handler
import android.os.Looper
import com.garvanex.recording.WatchRecorder
import java.util.concurrent.CopyOnWriteArrayList

/**
 * In-process broadcast of events to whoever is listening.
 */
object Bus {

    /**
     * Every method has a quiet default, so a listener overrides only the
     * events it needs.
     */
    interface Listener {
        fun onChange() {}
        fun onReply(reply: Reply) {}

        fun onRecorderFailed(reason: WatchRecorder.Failure) {}
    }

    /**
     * Copy-on-write lets listeners add or remove during delivery without disturbing the loop in
     * progress.
     */
    private val listeners = CopyOnWriteArrayList<Listener>()

    private val main by lazy { Handler(Looper.getMainLooper()) }

    fun add(listener: Listener) {
        // Adding the same listener twice still delivers each event once.
        listeners.addIfAbsent(listener)
    }

    fun remove(listener: Listener) {
        listeners.remove(listener)
    }

    /**
     * Always delivered on the main thread.
     */
    fun emit(call: (Listener) -> Unit) {
        main.post { listeners.forEach(call) }
    }
}
