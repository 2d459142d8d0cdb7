package com.garvanex.wear

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

/** Schedules meeting reminders as OS alarms delivered to [ReminderReceiver]. */
object Reminders {
    /** Handled keys whose meeting started longer ago than this are forgotten. */
    private const val DAY_MS = 24 * 3_600_000L

    /** Intent extra carrying the reminder key. */
    const val KEY = "key"

    /** Intent extra carrying the meeting title. */
    const val TITLE = "title"

    /**
     * Registers an alarm for every pending reminder and cancels the alarms that are no longer
     * wanted.
     */
    @Synchronized
    fun schedule(context: Context, meetings: List<Meeting>, now: Long = System.currentTimeMillis()) {
        // @Synchronized serializes concurrent calls, so two reschedules cannot interleave their
        // cancel and set steps.
        val prefs = Prefs(context)
        // Forget handled keys whose meeting started more than a day ago.
        val done = prefs.remindersDone
            .filter { it.substringAfterLast('@').toLongOrNull() ?: 0L > now - DAY_MS }
            .toSet()
        prefs.remindersDone = done

        val wanted = reminders(meetings, now, done)
        val wantedKeys = wanted.map { it.key }.toSet()

        // Extras do not take part in PendingIntent matching, so the empty title still cancels the
        // right alarm.
        val alarms = context.getSystemService(AlarmManager::class.java)
        (prefs.remindersSet - wantedKeys).forEach { alarms.cancel(intent(context, it, "")) }
        // Setting an alarm with an equal PendingIntent replaces the earlier one, so rescheduling
        // does not duplicate. The alarm may fire while idle but is not exact.
        wanted.forEach { reminder ->
            alarms.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                reminder.at,
                intent(context, reminder.key, reminder.meeting.title),
            )
        }
        // Saved last, so the next call cancels exactly these keys if they drop out.
        prefs.remindersSet = wantedKeys
    }

    /**
     * Every request code is 0, and FLAG_UPDATE_CURRENT refreshes the title on an existing intent.
     */
    private fun intent(context: Context, key: String, title: String): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, ReminderReceiver::class.java)
                // A distinct data URI per key keeps each reminder's PendingIntent separate, so
                // cancel(pendingIntent) only matches that reminder.
                .setData(Uri.fromParts("garvanex-reminder", key, null))
                .putExtra(KEY, key)
                .putExtra(TITLE, title),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
}
