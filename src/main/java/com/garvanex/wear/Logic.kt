package com.garvanex.wear

import com.garvanex.recording.WatchRecorder
import kotlin.math.max

/** A reminder comes this long before a meeting starts. */
const val REMIND_BEFORE_MS = 5 * 60_000L

/** Reminders worth scheduling: upcoming meetings, not already done. */
fun reminders(meetings: List<Meeting>, now: Long, done: Set<String>): List<Reminder> =
    meetings.asSequence()
        .filter { it.startsAt > now }
        .map { m -> Reminder("${m.id}@${m.startsAt}", max(now, m.startsAt - REMIND_BEFORE_MS), m) }
        .filter { it.key !in done }   // never deliver the same occurrence twice
        .toList()

/**
 * What the watch face shows: a meeting running *now* is still the next thing
 * to show, ahead of any later one.
 */
fun nextMeeting(meetings: List<Meeting>, now: Long): Meeting? =
    meetings
        .filter { max(it.endsAt, it.startsAt) > now }
        .minByOrNull { it.startsAt }

/**
 * Which side owns the live session right now: the watch, the phone, or neither.
 */
fun current(phase: WatchRecorder.Phase, elapsedMs: Long, watchMode: Mode, phone: PhoneState?, now: Long): Current {
    // The watch's own session takes precedence over the phone's.
    if (phase != WatchRecorder.Phase.IDLE) return Current.OnWatch(phase, elapsedMs, watchMode)
    // A missing or inactive phone is plain idle; the flag is set only for a stale phone below.
    if (phone == null || !phone.active) return Current.Idle(false)
    // A stale phone state counts as idle.
    if (phone.stale(now)) return Current.Idle(true)
    // Elapsed time is worked out for now, not taken as last reported, so the phone's clock keeps
    // running between updates.
    return Current.OnPhone(phone.phase == PhonePhase.PAUSED, phone.elapsedAt(now), phone.mode)
}

/**
 * The HIGHLIGHT event for whichever session is live, or null when nothing is
 * recording or the watch recorder is saving.
 */
fun highlight(
    id: String,
    current: Current,
    phone: PhoneState?,
    watchStartedAt: Long,
    watchOwner: String?,
    now: Long,
): WatchEvent? {
    // No mark while the watch recording is being saved.
    if (current is Current.OnWatch && current.phase == WatchRecorder.Phase.SAVING) return null
    return when (current) {
        is Current.OnWatch -> WatchEvent(
            id = id,
            type = EventType.HIGHLIGHT,
            at = now,
            source = Source.WATCH,
            sessionStartedAt = watchStartedAt,
            offsetMs = current.elapsedMs,
            text = "",
            mode = current.mode,
            ownerId = watchOwner,
        )
        is Current.OnPhone -> WatchEvent(
            id = id,
            type = EventType.HIGHLIGHT,
            at = now,
            source = Source.PHONE,
            // The phone's session, not the watch's: this mark belongs to the
            // phone's recording, even though the watch is what was tapped.
            sessionStartedAt = phone?.sessionStartedAt ?: 0L,
            offsetMs = current.elapsedMs,
            text = "",
            mode = current.mode,
            ownerId = phone?.ownerId,
        )
        is Current.Idle -> null
    }
}

/**
 * A spoken memo. With a live session it is the highlight for that session
 * turned into a MEMO carrying the text; otherwise a plain memo event.
 */
fun memo(
    id: String,
    text: String,
    current: Current,
    phone: PhoneState?,
    watchStartedAt: Long,
    watchOwner: String?,
    now: Long,
): WatchEvent {
    // Null here, when idle or while the watch is saving, falls through to the plain memo below.
    val anchor = highlight(id, current, phone, watchStartedAt, watchOwner, now)
    val memo = WatchEvent.memo(
        id,
        text,
        now,
        phone?.mode ?: Mode.UNKNOWN,
        phone?.ownerId,
    )
    // The copy keeps the highlight's id, session, mode and owner; only the type and the text
    // change.
    return anchor?.copy(type = EventType.MEMO, text = memo.text) ?: memo
}

/** Speaking is allowed unless the watch itself is recording; paused is fine. */
fun canSpeak(current: Current): Boolean =
    current !is Current.OnWatch || current.phase == WatchRecorder.Phase.PAUSED

/** The at-a-glance line for whichever state the watch is in. */
fun glance(current: Current, phone: PhoneState?, now: Long): Glance = when (current) {
    is Current.OnWatch -> Glance.Recording(current.phase == WatchRecorder.Phase.PAUSED, current.elapsedMs)
    is Current.OnPhone -> Glance.Recording(current.paused, current.elapsedMs)
    is Current.Idle -> when {
        // No phone state shows the same as a calendar in an unknown state.
        phone == null -> Glance.NotSynced
        // A scheduled meeting outranks the calendar states below.
        else -> nextMeeting(phone.meetings, now)?.let(Glance::Next)
            ?: when (phone.calendar) {
                // Reached only when no meeting is upcoming or still running.
                Calendar.OK -> Glance.NoMeetings
                Calendar.NONE -> Glance.NoCalendar
                Calendar.UNKNOWN -> Glance.NotSynced
            }
    }
}

/** `m:ss`, or `h:mm:ss` past an hour. */
fun clock(ms: Long): String {
    // Negative input shows as 0:00. For example, 65_000 ms gives 0:1:05 → "1:05", and 3_725_000 ms
    // gives 3725 s → "1:02:05".
    val total = ms.coerceAtLeast(0) / 1000
    val s = "%02d".format(total % 60)
    // Minutes go unpadded below an hour but take two digits after the hour.
    return if (total < 3600) "${total / 60}:$s"
    else "${total / 3600}:${"%02d".format((total / 60) % 60)}:$s"
}
