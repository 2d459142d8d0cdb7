package com.garvanex.wear

import android.content.Context

/** Where an item arriving in the background lands. */
object Incoming {
    fun state(context: Context, json: String) {
        // null: the state was not saved.
        val saved = Prefs(context).savePhoneState(json) ?: return
        // Reminders are rescheduled only after a successful save, from the saved meetings.
        Reminders.schedule(context, saved.meetings)
        Glances.update(context)
        Bus.emit { it.onChange() }
    }
}
