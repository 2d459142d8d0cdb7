package com.garvanex.wear

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.garvanex.recording.WatchRecorder

/** Shows the meeting reminder when its alarm fires. */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val key = intent.getStringExtra(Reminders.KEY) ?: return
        val prefs = Prefs(context)

        // Each reminder is handled at most once.
        if (key in prefs.remindersDone) return
        // The key is marked before the meeting and recording checks. A reminder suppressed here is
        // therefore never shown, even if its alarm fires again.
        prefs.remindersDone = prefs.remindersDone + key

        val state = prefs.phoneState
        val now = System.currentTimeMillis()

        // The meeting must still be among the phone's current meetings.
        if (state == null || state.meetings.none { "${it.id}@${it.startsAt}" == key }) return

        // Only alert when neither the watch nor the phone is recording.
        if (WatchRecorder.phase == WatchRecorder.Phase.IDLE &&
            (!state.active || state.stale(now))
        ) {
            // The title comes from the alarm's extra, not the current state, and is empty when the
            // extra is absent.
            Alerts.meeting(context, key, intent.getStringExtra(Reminders.TITLE).orEmpty())
        }
    }
}
