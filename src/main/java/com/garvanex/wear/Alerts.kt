/*
 * Posts high-importance reminders for a meeting, a silence warning and a recorder failure through
 * one private show routine, which registers the channel and then either vibrates with the shared
 * pattern or posts a notification whose tap opens MainActivity. Meeting alerts take their id from
 * the key's hash, so a repeat for the same key replaces its notification. Silence and failure
 * reuse fixed ids, so each keeps at most one alert visible. Only the meeting alert asks
 * MainActivity to offer a recording.
 */
package com.garvanex.wear

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * Notifications on the watch, or a bare vibration when notifications are
 * turned off.
 */
object Alerts {

    /**
     * Used both when creating the channel and when building each notification, so the two must
     * stay the same string.
     */
    private const val CHANNEL = "reminders"

    /**
     * Fixed ids mean a new silence alert replaces the previous one rather than stacking.
     */
    private const val SILENCE_ID = 100
    private const val FAILED_ID = 101

    // Wait, buzz, pause, buzz
    private val PATTERN = longArrayOf(0, 300, 150, 300)

    fun meeting(context: Context, key: String, title: String) {
        // A blank or whitespace-only title falls back to the untitled text.
        val name = title.ifBlank { context.getString(R.string.meeting_untitled) }
        show(
            context,
            key.hashCode(),
            context.getString(R.string.alert_meeting),
            name,
            offerRecord = true,
        )
    }

    /**
     * The flag only picks which body text is shown; title, id and tap behaviour are the same
     * either way.
     */
    fun silence(context: Context, onWatch: Boolean) {
        val text = context.getString(
            if (onWatch) R.string.alert_silence_watch else R.string.alert_silence_phone,
        )
        show(
            context,
            SILENCE_ID,
            context.getString(R.string.alert_silence),
            text,
        )
    }

    fun failed(context: Context, text: String) {
        show(context, FAILED_ID, context.getString(R.string.app_name), text)
    }

    private fun show(
        context: Context,
        id: Int,
        title: String,
        text: String,
        offerRecord: Boolean = false,
    ) {
        val manager = context.getSystemService(NotificationManager::class.java)!!

        // Registered on every alert so the channel exists before notify runs; the platform accepts
        // repeated creation with the same id.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                context.getString(R.string.alert_channel),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                enableVibration(true)
                vibrationPattern = PATTERN
            },
        )

        // With notifications turned off, only vibrate
        if (!manager.areNotificationsEnabled()) {
            // Repeat index -1 plays the waveform once, and alarm usage attributes go with the
            // vibration.
            @Suppress("DEPRECATION")
            context.getSystemService(Vibrator::class.java)!!
                .vibrate(
                    VibrationEffect.createWaveform(PATTERN, -1),
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build(),
                )
            // Nothing is posted while notifications are off, so there is no tap intent either.
            return
        }

        val open = Intent(context, MainActivity::class.java)
            .putExtra(MainActivity.OFFER_RECORDING, offerRecord)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)

        // The notification id doubles as the request code, so meeting alerts and the fixed-id
        // alerts get separate PendingIntents. FLAG_UPDATE_CURRENT makes a reused id carry the
        // latest OFFER_RECORDING extra.
        val tap = PendingIntent.getActivity(
            context,
            id,
            open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // Auto-cancel clears the notification once it is tapped.
        manager.notify(
            id,
            Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_small)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(tap)
                .setCategory(Notification.CATEGORY_REMINDER)
                .setAutoCancel(true)
                .build(),
        )
    }
}
