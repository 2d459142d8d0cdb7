/*
 * Turns the current glance from Glances into complication data, and answers previews with a fixed
 * unpaused recording. Each of the five glance cases yields a main text and a head string. Short-
 * and long-text types are built from them, and any other type gets null. Every variant carries a
 * tap action that opens MainActivity.
 */
package com.garvanex.wear

import android.app.PendingIntent
import android.content.Intent
import androidx.wear.watchface.complications.data.ComplicationData
import androidx.wear.watchface.complications.data.ComplicationText
import androidx.wear.watchface.complications.data.ComplicationType
import androidx.wear.watchface.complications.data.CountUpTimeReference
import androidx.wear.watchface.complications.data.LongTextComplicationData
import androidx.wear.watchface.complications.data.PlainComplicationText
import androidx.wear.watchface.complications.data.ShortTextComplicationData
import androidx.wear.watchface.complications.data.TimeDifferenceComplicationText
import androidx.wear.watchface.complications.data.TimeDifferenceStyle
import androidx.wear.watchface.complications.datasource.ComplicationDataSourceService
import androidx.wear.watchface.complications.datasource.ComplicationRequest
import java.time.Instant
import java.util.Date

/**
 * The current glance as a complication: the elapsed time of a recording, or
 * the start of the next meeting.
 */
class GarvanexComplicationService : ComplicationDataSourceService() {

    /**
     * Answers synchronously on the calling thread, reading the stored glance on each request.
     */
    override fun onComplicationRequest(
        request: ComplicationRequest,
        listener: ComplicationDataSourceService.ComplicationRequestListener,
    ) {
        listener.onComplicationData(data(request.complicationType, Glances.read(this)))
    }

    /**
     * 754,000 ms is 12 minutes 34 seconds of elapsed time.
     */
    override fun getPreviewData(type: ComplicationType): ComplicationData? =
        data(type, Glance.Recording(paused = false, elapsedMs = 754_000))

    private fun data(type: ComplicationType, glance: Glance): ComplicationData? {
        // A running recording is shown as a stopwatch counting up from now minus the elapsed time.
        // For example, an elapsedMs of 754,000 sets the reference 754,000 ms in the past, so the
        // text reads 12:34 and keeps counting. A paused one shows fixed text instead.
        val text: ComplicationText = when (glance) {
            is Glance.Recording -> if (glance.paused) {
                plain(getString(R.string.paused_short))
            } else {
                // The system advances the stopwatch text on its own
                TimeDifferenceComplicationText.Builder(
                    TimeDifferenceStyle.STOPWATCH,
                    CountUpTimeReference(Instant.ofEpochMilli(System.currentTimeMillis() - glance.elapsedMs)),
                ).build()
            }

            is Glance.Next -> plain(
                android.text.format.DateFormat.getTimeFormat(this).format(Date(glance.meeting.startsAt)),
            )

            // States without a time show a dash as their main text.
            Glance.NoMeetings, Glance.NoCalendar, Glance.NotSynced -> plain("—")
        }

        // Names the state, used as the description and the long title
        val head = when (glance) {
            is Glance.Recording -> getString(if (glance.paused) R.string.paused else R.string.recording)
            is Glance.Next -> glance.meeting.title.ifBlank { getString(R.string.meeting_untitled) }
            Glance.NoMeetings -> getString(R.string.no_meetings)
            Glance.NoCalendar -> getString(R.string.no_calendar)
            Glance.NotSynced -> getString(R.string.not_synced)
        }

        // Request code 0 is used on every call, so all complication taps share one PendingIntent,
        // which FLAG_UPDATE_CURRENT refreshes.
        val tap = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        return when (type) {
            // The head goes in as the content description, and the small title switches to REC
            // only while recording.
            ComplicationType.SHORT_TEXT -> ShortTextComplicationData.Builder(
                text,
                plain(head),
            )
                .setTitle(plain(if (glance is Glance.Recording) "REC" else "Garvanex"))
                .setTapAction(tap)
                .build()

            // The long form shows the head as its visible title as well as its description.
            ComplicationType.LONG_TEXT -> LongTextComplicationData.Builder(text, plain(head))
                .setTitle(plain(head))
                .setTapAction(tap)
                .build()

            else -> null
        }
    }

    /**
     * Wraps a string as plain, non-ticking complication text.
     */
    private fun plain(value: String): PlainComplicationText =
        PlainComplicationText.Builder(value).build()
}
