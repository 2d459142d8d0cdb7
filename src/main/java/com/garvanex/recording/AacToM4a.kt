package com.garvanex.recording

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.BufferedInputStream
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer

/** Wraps the recorder's raw ADTS stream into an MPEG-4 audio file with the platform's muxer. */
object AacToM4a {
    private val RATES = intArrayOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)

    /** AAC frames hold this many samples each. */
    private const val FRAME_SAMPLES = 1024L

    /**
     * Reads [raw] frame by frame; the track format comes from the first ADTS header. Throws when
     * the stream is empty or is not ADTS. A truncated last frame, as a crash leaves it, is dropped.
     */
    fun convert(raw: File, out: File) {
        var muxer: MediaMuxer? = null
        try {
            BufferedInputStream(raw.inputStream()).use { input ->
                var track = -1
                var rate = 0
                var frames = 0L
                val info = MediaCodec.BufferInfo()
                val sample = ByteBuffer.allocateDirect(1 shl 13)
                while (true) {
                    val header = input.readNBytes(7)
                    if (header.size < 7) break
                    val h = IntArray(7) { header[it].toInt() and 0xFF }
                    if (h[0] != 0xFF || h[1] and 0xF0 != 0xF0) throw IOException("not an ADTS stream: ${raw.name}")
                    val headerSize = if (h[1] and 1 == 1) 7 else 9
                    val frameSize = (h[3] and 3 shl 11) or (h[4] shl 3) or (h[5] shr 5)
                    if (headerSize == 9) input.readNBytes(2)
                    val payload = input.readNBytes(frameSize - headerSize)
                    if (payload.size < frameSize - headerSize) break
                    if (muxer == null) {
                        val profile = (h[2] shr 6) + 1
                        val rateIndex = h[2] shr 2 and 0xF
                        val channels = (h[2] and 1 shl 2) or (h[3] shr 6)
                        rate = RATES.getOrNull(rateIndex) ?: throw IOException("bad ADTS sample rate")
                        // AudioSpecificConfig: object type, rate index and channels.
                        val config = profile shl 11 or (rateIndex shl 7) or (channels shl 3)
                        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, channels)
                        format.setByteBuffer("csd-0", ByteBuffer.wrap(byteArrayOf((config shr 8).toByte(), config.toByte())))
                        muxer = MediaMuxer(out.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                        track = muxer.addTrack(format)
                        muxer.start()
                    }
                    sample.clear()
                    sample.put(payload).flip()
                    info.set(0, payload.size, frames * FRAME_SAMPLES * 1_000_000 / rate, MediaCodec.BUFFER_FLAG_KEY_FRAME)
                    muxer!!.writeSampleData(track, sample, info)
                    frames++
                }
            }
            (muxer ?: throw IOException("empty stream: ${raw.name}")).stop()
        } finally {
            muxer?.release()
        }
    }
}
