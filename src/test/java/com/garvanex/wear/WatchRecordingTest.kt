/*
 * Tests recording on the watch itself. Mic is a Robolectric AudioRecord source that gives a fixed
 * level on every sample and sleeps a millisecond per buffer, so read counts act as a clock.
 * deliver hands each intent the app started to a single RecorderService controller, as the system
 * would. A recorder listener counts silences and collects failures for the assertions. After each
 * test the recorder is stopped and the test waits until it is idle, so the next test does not
 * start mid-recording.
 */
package com.garvanex.wear

import android.Manifest
import android.app.NotificationManager
import android.media.MediaFormat
import com.garvanex.recording.RecorderService
import com.garvanex.recording.RecordingMeta
import com.garvanex.recording.Run
import com.garvanex.recording.WatchRecorder
import com.google.android.gms.wearable.DataLayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import java.util.concurrent.atomic.AtomicInteger

class WatchRecordingTest : AppTest() {
    /** The watch's microphone: [level] on every sample, a buffer a millisecond. */
    private class Mic : ShadowAudioRecord.AudioRecordSource {
        /**
         * Set from the test thread and read on the recording thread, hence volatile. 3_000 is
         * loud, and 0 is silence.
         */
        @Volatile var level: Short = 3_000
        /**
         * Counts buffers read. At about one per millisecond, 400 reads take at least 400 ms.
         */
        val reads = AtomicInteger()

        override fun readInShortArray(audioData: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
            Thread.sleep(1)
            reads.incrementAndGet()
            // Fills the whole requested range and reports it all read, so every buffer is full.
            audioData.fill(level, offset, offset + size)
            return size
        }
    }

    private val mic = Mic()
    /**
     * Built on the first intent and then reused, so later commands reach the same service
     * instance.
     */
    private var service: ServiceController<RecorderService>? = null
    /**
     * Each command gets the next start id, as the system numbers them.
     */
    private var starts = 0
    private val silences = AtomicInteger()
    private val failures = ArrayList<WatchRecorder.Failure>()

    @Before
    fun microphone() {
        ShadowAudioRecord.setSource(mic)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        WatchRecorder.addListener(object : WatchRecorder.Listener {
            override fun onSilent() {
                silences.incrementAndGet()
            }

            override fun onFailed(reason: WatchRecorder.Failure) {
                // The list is compared whole, so any failure a test does not expect makes it fail.
                failures += reason
            }
        })
    }

    @After
    fun stopRecording() {
        // stop only sends an intent to the service, so deliver is needed for it to take effect.
        WatchRecorder.stop(app)
        deliver()
        await { WatchRecorder.phase == WatchRecorder.Phase.IDLE }
    }

    /** Hands the service the commands sent to it, as the system does. */
    private fun deliver() {
        while (true) {
            // Robolectric queues started-service intents, and a null means none are left.
            val intent = shadowOf(app).nextStartedService ?: break
            val controller = service ?: Robolectric.buildService(RecorderService::class.java, intent).create()
            service = controller
            controller.withIntent(intent).startCommand(0, ++starts)
        }
        idle()
    }

    private fun recordings() = WatchRecorder.store(app).list()

    @Test
    fun recordsOnTheWatchFromStartToSavedRecording() {
        DataLayer.connect(PHONE, Protocol.PHONE_CAPABILITY)
        val activity = launch().get()
        click(activity, "Start")
        click(activity, "On watch")
        assertEquals("Before you record", texts(activity)[0])
        click(activity, "I will")
        deliver()
        assertEquals(WatchRecorder.Phase.RECORDING, WatchRecorder.phase)
        assertEquals("Recording", texts(activity)[0])
        assertEquals("Recording on the watch", texts(activity)[2])
        // The memo button stays but cannot be clicked while the watch records.
        assertFalse(button(activity, "Memo: pause first").isClickable)
        val foreground = shadowOf(service!!.get()).lastForegroundNotification
        assertEquals("Recording on the watch", foreground.extras.getString("android.title"))
        assertEquals("Stop", foreground.actions.single().title)
        // The notification's one action carries the recorder's stop action, so it can stop from
        // outside the app.
        assertEquals("com.garvanex.recording.STOP", shadowOf(foreground.actions.single().actionIntent).savedIntent.action)
        // Waits for more than 20 buffers, so some audio is captured before the pause.
        await { mic.reads.get() > 20 }

        click(activity, "Pause")
        deliver()
        assertEquals(listOf("Paused", "Resume"), texts(activity).filter { it == "Paused" || it == "Resume" })
        click(activity, "Resume")
        deliver()
        await { mic.reads.get() > 40 }
        click(activity, "Stop")
        click(activity, "Tap again to stop")
        deliver()
        await { WatchRecorder.phase == WatchRecorder.Phase.IDLE }
        idle()

        val saved = recordings().single()
        assertTrue(saved.done)
        // One run covers start to pause and one covers resume to stop. Both are closed.
        assertEquals(2, saved.runs.size)
        assertTrue(saved.runs.all { it.end != null })
        val store = WatchRecorder.store(app)
        assertTrue(store.audio(saved.id).length() > 0)
        // The raw file is deleted once the audio file is written, and the audio is sent as an
        // asset of the rec item.
        assertFalse(store.raw(saved.id).exists())
        assertNotNull(DataLayer.item("/garvanex/rec/${saved.id}")?.getAsset("audio"))
        assertEquals("1 recording waiting for the phone", texts(activity).last())
    }

    @Test
    fun silenceIsReportedOncePerSilentWindowAndNotWhilePaused() {
        mic.level = 0
        WatchRecorder.start(app, mapOf())
        deliver()
        // About 400 silent buffers pass before the pause.
        await { mic.reads.get() >= 400 }
        WatchRecorder.pause(app)
        deliver()
        val paused = mic.reads.get()
        Thread.sleep(100)
        // While paused, at most one read that was already in flight finishes.
        assertTrue(mic.reads.get() <= paused + 1)
        WatchRecorder.resume(app)
        deliver()
        // The pause began a new window: 400 silent buffers, then loud ones, are no silent window.
        await { mic.reads.get() >= paused + 400 }
        mic.level = 3_000
        await { mic.reads.get() >= paused + 800 }
        // No silent window has passed yet, so no silence is reported.
        assertEquals(0, silences.get())

        mic.level = 0
        await { silences.get() == 1 }
        val first = mic.reads.get()
        await { mic.reads.get() >= first + 300 }
        // 300 more silent buffers after the report give no second one, since each silent window is
        // reported once.
        assertEquals(1, silences.get())
        val alert = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.extras.getString("android.title") == "Silence" }
        assertEquals("The watch hears nothing. Is the recording still wanted?", alert.extras.getString("android.text"))
    }

    @Test
    fun tooLittleSpaceAtStartFailsAndTheScreenSaysSo() {
        // No volume can have this much free space, so the start must fail.
        RecorderService.minFreeBytes = Long.MAX_VALUE
        val activity = launch().get()
        WatchRecorder.start(app, mapOf())
        deliver()
        assertEquals(listOf(WatchRecorder.Failure.NO_SPACE), failures)
        assertEquals(WatchRecorder.Phase.IDLE, WatchRecorder.phase)
        assertTrue(recordings().isEmpty())
        assertTrue("Recording stopped: no space left" in texts(activity))
        // The service ends itself after the failure instead of staying in the foreground.
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
    }

    @Test
    fun aRecordingWithNothingEncodedIsASaveFailure() {
        // Registers an AAC encoder whose processing step writes nothing, so the recording ends
        // with no encoded audio.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(8_192, 8_192) { _, _ -> })
        WatchRecorder.start(app, mapOf())
        deliver()
        await { mic.reads.get() > 10 }
        WatchRecorder.stop(app)
        deliver()
        await { WatchRecorder.phase == WatchRecorder.Phase.IDLE }
        idle()
        assertEquals(listOf(WatchRecorder.Failure.SAVE), failures)
        assertTrue(recordings().isEmpty())
    }

    @Test
    fun aStreamThatIsNotAdtsKeepsItsRawFile() {
        val store = WatchRecorder.store(app)
        // A run with no end is a recording that was never closed.
        val meta = RecordingMeta("w1-1", 1_000, listOf(Run(1_000, null)))
        store.save(meta)
        store.raw(meta.id).writeText("not audio")
        // finish gives null for a raw stream that is not ADTS. It keeps the raw file, writes no
        // audio and leaves the meta not done.
        assertNull(store.finish(meta, 2_000))
        assertTrue(store.raw(meta.id).exists())
        assertFalse(store.audio(meta.id).exists())
        assertFalse(store.load(meta.id)!!.done)
    }

    @Test
    fun aRecordingLeftBehindIsFinishedAtTheNextStart() {
        val store = WatchRecorder.store(app)
        // The leftover has an open run and its own extra data, as a recording cut off mid-run
        // would.
        val meta = RecordingMeta("w1-2", 1_000, listOf(Run(1_000, null)), extra = mapOf("mode" to "pc"))
        store.save(meta)
        // Two ADTS frames of AAC LC, 16 kHz, mono, with four bytes each.
        val frame = byteArrayOf(-1, -15, 96, 64, 1, 127, -4, 1, 2, 3, 4)
        store.raw(meta.id).writeBytes(frame + frame)

        (app as GarvanexApp).onCreate()
        // Creating the app again finishes leftovers and puts their rec item, which the test waits
        // for.
        await { DataLayer.item("/garvanex/rec/${meta.id}") != null }
        val done = store.load(meta.id)!!
        assertTrue(done.done)
        // Finishing closes the open run.
        assertNotNull(done.runs.single().end)
        assertTrue(store.audio(meta.id).length() > 0)
        assertFalse(store.raw(meta.id).exists())
    }
}
