package com.garvanex.wear

import android.content.Context
import android.content.SharedPreferences
import com.garvanex.recording.Json

/** Small key-value store for the watch's own bookkeeping. */
class Prefs(context: Context) {
    private val store =
        context.applicationContext.getSharedPreferences("garvanex", Context.MODE_PRIVATE)

    /**
     * Null when nothing is stored or the stored text no longer parses, for example after a version
     * change.
     */
    val phoneState: PhoneState?
        get() = store.getString(KEY_STATE, null)?.let { Json.read(it)?.let { map -> PhoneState.fromMap(map) } }

    /**
     * Stores [json] only when it is a snapshot the watch can parse and is not older than what is
     * already held. Returns the stored snapshot, or null when nothing was stored.
     */
    fun savePhoneState(json: String): PhoneState? = synchronized(LOCK) {
        val incoming = Json.read(json)?.let { PhoneState.fromMap(it) }
        // Equal sentAt is accepted, so a resend replaces the held copy. A stored snapshot that no
        // longer parses counts as 0, so any valid incoming snapshot replaces it.
        val current = if (incoming != null && incoming.sentAt >= (phoneState?.sentAt ?: 0L)) {
            incoming
        } else {
            null
        }
        if (current != null) {
            // The raw text is kept, not a re-encoding. apply() updates memory at once, so a
            // following phoneState read sees it.
            store.edit().putString(KEY_STATE, json).apply()
        }
        current
    }

    /** Whether the first-launch notice has been acknowledged. */
    var noticeSeen: Boolean
        get() = store.getBoolean(KEY_NOTICE, false)
        set(value) = store.edit().putBoolean(KEY_NOTICE, value).apply()

    /**
     * Reminders already handled. Keys are `<meeting id>@<startsAt>`: a moved meeting is a new
     * reminder.
     */
    var remindersDone: Set<String>
        get() = store.getStringSet(KEY_DONE, emptySet()).orEmpty().toSet()
        set(value) = store.edit().putStringSet(KEY_DONE, value).apply()

    /** The keys that currently have an OS alarm, so a reschedule can cancel what disappeared. */
    var remindersSet: Set<String>
        get() = store.getStringSet(KEY_ALARMS, emptySet()).orEmpty().toSet()
        set(value) = store.edit().putStringSet(KEY_ALARMS, value).apply()

    private companion object {
        private const val KEY_STATE = "state"
        private const val KEY_NOTICE = "noticeSeen"
        private const val KEY_DONE = "done"
        private const val KEY_ALARMS = "alarms"

        // Serializes read-modify-write on the preference file. Static so it protects the file
        // rather than one Prefs instance.
        val LOCK = Any()
    }
}
