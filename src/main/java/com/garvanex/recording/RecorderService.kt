/*
 * Runs one recording at a time as a foreground service. START opens the microphone and an AAC
 * encoder and hands both to a worker thread, which reads 100 ms buffers, encodes them and appends
 * ADTS frames to the store's raw file until STOP. The main thread and the worker share only the
 * volatile meta, paused and stoppedAt fields: PAUSE and RESUME flip paused and extend the saved
 * runs, STOP sets stoppedAt, and the worker polls both. When its loop ends, the worker flushes the
 * encoder, releases the hardware, finishes the recording through the store and posts the service's
 * own stop to the main thread.
 */
package com.garvanex.recording

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.drawable.Icon
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaRecorder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.io.FileOutputStream
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.random.Random

/**
 * Records on the watch, in the foreground: the microphone through an AAC encoder into the store's
 * raw ADTS stream, one run per stretch between pauses. Takes [WatchRecorder]'s commands and
 * reports back through [WatchRecorder.set] and [WatchRecorder.emit].
 */
class RecorderService : Service() {

    /**
     * Used to post quit from the worker thread back to the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Lazy because the service's context is not attached while its fields are built.
     */
    private val store by lazy { WatchRecorder.store(this) }

    /**
     * Non-null from the first accepted START on; while it is set, start returns early.
     */
    @Volatile private var meta: RecordingMeta? = null
    /**
     * Written on the main thread and polled by the worker on each pass of its loop.
     */
    @Volatile private var paused = false
    /** When STOP came; the worker finishes the recording there. */
    @Volatile private var stoppedAt: Long? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "com.garvanex.recording.START" -> start(intent)
            "com.garvanex.recording.PAUSE" -> pause(true)
            "com.garvanex.recording.RESUME" -> pause(false)
            STOP -> stop()
        }
        // With START_NOT_STICKY, a killed service is not restarted with a null intent.
        return START_NOT_STICKY
    }

    private fun start(intent: Intent) {
        // A foreground-service start must reach startForeground promptly, even when it fails.
        startForeground(NOTIFICATION, notification())
        // A repeated START only re-posts the notification, and the running recording carries on.
        if (meta != null) return
        // Checked before the microphone opens, so a full store fails without touching the
        // hardware.
        if (store.freeBytes < minFreeBytes) return quit(WatchRecorder.Failure.NO_SPACE)
        val input = openMicrophone() ?: return quit(WatchRecorder.Failure.MICROPHONE)

        val now = System.currentTimeMillis()
        val extras = intent.extras
        // Only keys with the extra. prefix are kept, with the prefix dropped, so extra.mode
        // becomes mode. A value that is not a string comes back from getString as null and is
        // stored as an empty string.
        val extra = extras?.keySet().orEmpty()
            .filter { it.startsWith("extra.") }
            .associate { it.removePrefix("extra.") to extras?.getString(it).orEmpty() }
        val m = RecordingMeta(RecordingMeta.newId(now, Random.nextLong()), now, Timeline.open(listOf(), now), extra = extra)
        // Saved before meta is published and the worker starts, so the store has the metadata
        // before any audio is written.
        store.save(m)
        meta = m
        WatchRecorder.set(WatchRecorder.Phase.RECORDING, m)
        // From here the worker owns mic and codec and releases them when it ends.
        Thread({ record(m.id, input) }, "recorder").start()
    }

    private fun pause(pause: Boolean) {
        val m = meta ?: return
        // Repeating the current state, or any pause after STOP, changes nothing.
        if (paused == pause || stoppedAt != null) return
        val now = System.currentTimeMillis()
        // Pausing closes the open run at now and resuming opens a new one, so the runs record the
        // stretches of wall time that were recorded.
        val next = m.copy(runs = if (pause) Timeline.close(m.runs, now) else Timeline.open(m.runs, now))
        // As in start, the store is written first, and the worker sees the new paused value only
        // after the runs are saved.
        store.save(next)
        meta = next
        paused = pause
        WatchRecorder.set(if (pause) WatchRecorder.Phase.PAUSED else WatchRecorder.Phase.RECORDING, next)
        // Re-posted so that the title switches between the paused and recording strings.
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION, notification())
    }

    private fun stop() {
        // With nothing recording, STOP only stops the service.
        val m = meta ?: return quit(null)
        if (stoppedAt != null) return
        WatchRecorder.set(WatchRecorder.Phase.SAVING, m)
        // This only sets the flag. The worker leaves its loop, flushes and calls finish, which
        // uses this time as the recording's end.
        stoppedAt = System.currentTimeMillis()
    }

    /** The microphone and the encoder, started; null when either cannot start. */
    private fun openMicrophone(): Pair<AudioRecord, MediaCodec>? {
        // BUFFER * 4 is 6,400 bytes, that is 3,200 16-bit mono samples or 200 ms at 16 kHz, twice
        // one read.
        val mic = try {
            @Suppress("MissingPermission")
            AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, BUFFER * 4)
        } catch (e: Exception) {
            return null
        }
        val codec = try {
            // A constructed AudioRecord can still be uninitialized or fail to start. Both cases
            // throw into the catch, which releases the mic.
            if (mic.state != AudioRecord.STATE_INITIALIZED) throw IllegalStateException("no microphone")
            mic.startRecording()
            if (mic.recordingState != AudioRecord.RECORDSTATE_RECORDING) throw IllegalStateException("microphone busy")
            MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC).apply {
                val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, RATE, 1)
                // AAC LC at 16 kHz mono matches the fixed header that adts writes before every
                // frame.
                format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE)
                configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                start()
            }
        } catch (e: Exception) {
            // The mic may already be recording when the encoder fails, so it is released here.
            mic.release()
            return null
        }
        return mic to codec
    }

    /** The worker: reads, watches for silence and space, encodes, and finishes the recording. */
    private fun record(id: String, input: Pair<AudioRecord, MediaCodec>) {
        val (mic, codec) = input
        val detector = SilenceDetector()
        val pcm = ShortArray(BUFFER)
        var failure: WatchRecorder.Failure? = null
        var samples = 0L
        var micOn = true
        try {
            FileOutputStream(store.raw(id)).use { out ->
                while (stoppedAt == null) {
                    // The loop wakes every PAUSE_POLL_MS, so a STOP or RESUME is seen within about
                    // 20 ms.
                    if (paused) {
                        // Nothing is read, written or counted while paused.
                        if (micOn) mic.stop()
                        micOn = false
                        Thread.sleep(PAUSE_POLL_MS)
                        continue
                    }
                    if (!micOn) {
                        mic.startRecording()
                        micOn = true
                        // Silence is counted afresh after a pause, so a quiet stretch before the
                        // pause and one after it are not added together.
                        detector.reset()
                    }
                    // Blocks for up to BUFFER samples, which is 100 ms. A negative result is an
                    // AudioRecord error code.
                    val read = mic.read(pcm, 0, pcm.size)
                    if (read < 0) {
                        failure = WatchRecorder.Failure.MICROPHONE
                        break
                    }
                    // Checked on every buffer, about ten times a second. Breaking out still
                    // reaches the end-of-stream flush below.
                    if (store.freeBytes < minFreeBytes) {
                        failure = WatchRecorder.Failure.NO_SPACE
                        break
                    }
                    // The peak is the largest absolute sample. It is converted with toInt first,
                    // so -32768 gives 32768. A read of 0 gives a peak of 0.
                    val peak = (0 until read).maxOfOrNull { abs(pcm[it].toInt()) } ?: 0
                    if (detector.add(peak)) WatchRecorder.emit { onSilent() }
                    // samples counts only audio actually queued, so timestamps run on across
                    // pauses with no gap.
                    samples = encode(codec, pcm, read, samples, out)
                }
                // A count of 0 queues the end of the stream and drains the encoder's last frames.
                // This also runs after a break for a failure, but not after an exception.
                encode(codec, pcm, 0, samples, out)
            }
        } catch (e: Exception) {
            // An exception keeps any failure already chosen; otherwise it counts as a microphone
            // failure.
            failure = failure ?: WatchRecorder.Failure.MICROPHONE
        } finally {
            // MediaCodec.stop throws in some codec states; release must still run.
            runCatching { codec.stop() }
            codec.release()
            mic.release()
        }
        // finish runs on this worker thread, after the hardware is released.
        finish(failure)
    }

    /**
     * Queues [count] samples, or the end of the stream when [count] is 0, and writes what the
     * encoder gives back as ADTS frames. Returns the samples queued so far.
     */
    private fun encode(codec: MediaCodec, pcm: ShortArray, count: Int, queued: Long, out: FileOutputStream): Long {
        var samples = queued
        var done = 0
        // The final call ends the stream by queueing an empty buffer with the end-of-stream flag.
        val end = count == 0
        do {
            val index = codec.dequeueInputBuffer(WAIT_US)
            if (index >= 0) {
                val buffer = codec.getInputBuffer(index)!!
                buffer.clear()
                // One input buffer may hold fewer than count samples, so a single call can fill
                // several buffers. After clear, remaining is the buffer's capacity, halved here
                // for 16-bit samples.
                val n = minOf(count - done, buffer.remaining() / 2)
                buffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(pcm, done, n)
                val flags = if (end) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0
                // Timestamps come from the running sample count: 1,600 samples give 100,000 µs.
                codec.queueInputBuffer(index, 0, n * 2, samples * 1_000_000 / RATE, flags)
                samples += n
                done += n
            }
            // Output is drained after every attempt, even when no input buffer was free, so
            // pending output cannot starve the input side. Waiting for the stream's end starts
            // only once the end-of-stream buffer is queued.
            drain(codec, out, end && index >= 0)
        } while (done < count || (end && index < 0))
        return samples
    }

    /** Writes the encoder's output frames; to the end of the stream when [toEnd]. */
    private fun drain(codec: MediaCodec, out: FileOutputStream, toEnd: Boolean) {
        val info = MediaCodec.BufferInfo()
        var waits = 0
        while (true) {
            // Without toEnd the poll does not wait, so during recording it only takes frames that
            // are ready.
            val index = codec.dequeueOutputBuffer(info, if (toEnd) WAIT_US else 0)
            if (index < 0) {
                // At the end, it gives up after MAX_WAITS empty 10 ms waits, about a second. Other
                // negative codes, such as a format change, simply poll again.
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER && (!toEnd || ++waits > MAX_WAITS)) return
                continue
            }
            // The codec-config buffer is skipped because each ADTS header carries the format
            // instead.
            if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                val frame = ByteArray(info.size)
                codec.getOutputBuffer(index)!!.apply { position(info.offset) }.get(frame)
                out.write(adts(frame.size))
                out.write(frame)
            }
            codec.releaseOutputBuffer(index, false)
            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
        }
    }

    /** Ends the recording: saved or not, reported, and the service stops. */
    private fun finish(failure: WatchRecorder.Failure?) {
        val m = meta ?: return
        // When the worker ended without a STOP, as after a failure, the end time is now.
        val saved = store.finish(m, stoppedAt ?: System.currentTimeMillis())
        if (saved != null) WatchRecorder.emit { onSaved(saved) }
        // Both reports can happen: audio saved despite a failure gives onSaved and then onFailed.
        val reason = failure ?: if (saved == null) WatchRecorder.Failure.SAVE else null
        if (reason != null) WatchRecorder.emit { onFailed(reason) }
        WatchRecorder.set(WatchRecorder.Phase.IDLE, null)
        // quit changes the service's foreground state, so it is posted to the main thread instead
        // of running on the worker.
        main.post { quit(null) }
    }

    /** Reports [failure], if any, and leaves the foreground and stops. */
    private fun quit(failure: WatchRecorder.Failure?) {
        if (failure != null) WatchRecorder.emit { onFailed(failure) }
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun notification(): Notification {
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.rec_channel), NotificationManager.IMPORTANCE_LOW),
        )
        // An explicit intent to this service with the STOP action, delivered to onStartCommand
        // when tapped.
        val stop = PendingIntent.getService(
            this,
            0,
            Intent(this, RecorderService::class.java).setAction(STOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.rec_notification)
            .setContentTitle(getString(if (paused) R.string.rec_paused else R.string.rec_recording))
            .setOngoing(true)
            .addAction(
                Notification.Action.Builder(
                    Icon.createWithResource(this, R.drawable.rec_notification),
                    getString(R.string.rec_stop),
                    stop,
                ).build(),
            )
            .build()
    }

    companion object {
        private const val STOP = "com.garvanex.recording.STOP"
        private const val NOTIFICATION = 1
        private const val CHANNEL = "recording"
        /**
         * The header in adts hard-codes the frequency index for 16 kHz, so this rate and that
         * header must change together.
         */
        private const val RATE = 16_000
        private const val BIT_RATE = 48_000
        /** 100 ms of mono samples: the silence window of 600 buffers is a minute. */
        private const val BUFFER = RATE / 10
        /**
         * 10 ms in microseconds, used for the dequeue timeouts.
         */
        private const val WAIT_US = 10_000L
        /**
         * Together with WAIT_US, this allows about a second of waiting for the end of the stream.
         */
        private const val MAX_WAITS = 100
        private const val PAUSE_POLL_MS = 20L

        /** Below this much free space a recording does not start, or ends. */
        @Volatile
        var minFreeBytes = 20L shl 20

        /** A 7-byte ADTS header (AAC LC, 16 kHz, mono, no CRC) for a frame of [payload] bytes. */
        private fun adts(payload: Int): ByteArray {
            // The ADTS frame length includes the 7 header bytes.
            val size = payload + 7
            // The bytes are: the sync word with MPEG-4, layer 0 and no CRC; profile field 1 for
            // LC, frequency index 8 (16000 in AacToM4a's table) and the channel count's high bit;
            // channel 1 in the top two bits plus the length's top two bits; the length's middle
            // eight bits; its low three bits, then buffer fullness 0x7FF across the last two bytes
            // with one raw block. For example, 200 payload bytes give a size of 207 and bytes
            // 0x60, 0x40, 0x19, 0xFF. AacToM4a.convert reads the same length back and subtracts
            // the header.
            return byteArrayOf(
                0xFF.toByte(),
                0xF1.toByte(),
                (1 shl 6 or (8 shl 2)).toByte(),
                (1 shl 6 or (size shr 11)).toByte(),
                (size shr 3).toByte(),
                (size and 7 shl 5 or 0x1F).toByte(),
                0xFC.toByte(),
            )
        }
    }
}
