package com.garvanex.wear

import android.app.Application
import com.garvanex.recording.RecordingMeta
import com.garvanex.recording.WatchRecorder

/**
 * Process-level wiring.
 *
 * One listener owns the responses to a recording change: the glances, the
 * phone and the alerts.
 */
class GarvanexApp : Application() {

    /**
     * Registering here puts the listener in place before any activity or service of the process is
     * created.
     */
    override fun onCreate() {
        super.onCreate()

        WatchRecorder.addListener(object : WatchRecorder.Listener {
            override fun onChange() {
                Glances.update(this@GarvanexApp)
                // Bus posts to the main thread, so this callback may run on any thread.
                Bus.emit { it.onChange() }
            }

            override fun onSaved(recording: RecordingMeta) {
                PhoneLink(this@GarvanexApp).sendRecording(recording)
                Bus.emit { it.onChange() }
            }

            override fun onSilent() {
                Alerts.silence(this@GarvanexApp, onWatch = true)
            }

            override fun onFailed(reason: WatchRecorder.Failure) {
                Alerts.failed(this@GarvanexApp, getString(failureText(reason)))
                Bus.emit { it.onRecorderFailed(reason) }
            }
        })

        // Recordings recovered from the store, other than the one in progress,
        // go to the phone off the main thread
        val active = WatchRecorder.current
        Thread {
            WatchRecorder.store(this).recover(active?.id)
                .forEach { recording -> PhoneLink(this).sendRecording(recording) }
        }.start()
    }
}

/**
 * The when has no else, so a new Failure value will not compile until it gets a string here.
 */
fun failureText(reason: WatchRecorder.Failure): Int = when (reason) {
    WatchRecorder.Failure.NO_SPACE -> R.string.fail_space
    WatchRecorder.Failure.MICROPHONE -> R.string.fail_mic
    WatchRecorder.Failure.SAVE -> R.string.fail_save
}
