/*
 * Tests the watch's pure decision functions with a fixed now of 10,000,000 ms and no Android
 * runtime. They cover parsing the phone's state and replies, choosing whether the watch's or the
 * phone's recording is current, building memos and highlights, scheduling reminders, and picking
 * the next meeting and the glance. They also cover clock formatting.
 */
package com.garvanex.wear

import com.garvanex.recording.WatchRecorder.Phase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LogicTest {
    private val now = 10_000_000L

    /**
     * The phone's elapsed figure is 5,000 ms at sentAt, with 42 as its session start (see the memo
     * test), mode PC and u1.
     */
    private fun phone(phase: PhonePhase, sentAt: Long = now, vararg meetings: Meeting, calendar: Calendar = Calendar.OK) =
        PhoneState(phase, 5_000, sentAt, 42, Mode.PC, "u1", calendar, meetings.toList(), 3)

    @Test
    fun phoneStateFromMapRules() {
        val map = mapOf(
            "v" to 1, "phase" to "Recording", "sentAt" to 9, "calendar" to "odd", "summariesLeft" to -1,
            "meetings" to listOf(
                mapOf("id" to "b", "startsAt" to 20, "title" to "B"),
                mapOf("id" to "no start"),
                "not a meeting",
                mapOf("id" to "a", "startsAt" to 10, "endsAt" to 15),
            ),
        )
        val state = PhoneState.fromMap(map)!!
        assertEquals(PhonePhase.RECORDING, state.phase)
        assertEquals(listOf(Meeting("a", "", 10, 15), Meeting("b", "B", 20, 20)), state.meetings)
        assertEquals(Calendar.UNKNOWN, state.calendar)
        assertNull(state.summariesLeft)
        // A missing or different version, an unknown phase or a missing sentAt rejects the whole
        // state.
        assertNull(PhoneState.fromMap(map + ("v" to 2)))
        assertNull(PhoneState.fromMap(map - "v"))
        assertNull(PhoneState.fromMap(map + ("phase" to "sleeping")))
        assertNull(PhoneState.fromMap(map - "sentAt"))
    }

    @Test
    fun theWatchOutranksThePhoneAndAStalePhoneIsUnheard() {
        val recording = phone(PhonePhase.RECORDING, sentAt = now - 1_000)
        // A recording on the watch wins over a phone that is recording.
        assertEquals(Current.OnWatch(Phase.PAUSED, 7, Mode.ONLINE), current(Phase.PAUSED, 7, Mode.ONLINE, recording, now))
        // The phone's 5,000 ms advance by the 1,000 ms since sentAt, giving 6,000.
        assertEquals(Current.OnPhone(false, 6_000, Mode.PC), current(Phase.IDLE, 0, Mode.UNKNOWN, recording, now))
        val edge = now - 1_000 + Protocol.STALE_MS
        // At exactly sentAt plus STALE_MS the phone still counts, and its elapsed time keeps
        // advancing.
        assertEquals(Current.OnPhone(false, 5_000 + Protocol.STALE_MS, Mode.PC), current(Phase.IDLE, 0, Mode.UNKNOWN, recording, edge))
        // Here now + STALE_MS - 999 equals sentAt + STALE_MS + 1, so the phone is stale and the
        // result is Idle(true); an idle phone gives Idle(false).
        assertEquals(Current.Idle(true), current(Phase.IDLE, 0, Mode.UNKNOWN, recording, now + Protocol.STALE_MS - 999))
        assertEquals(Current.Idle(false), current(Phase.IDLE, 0, Mode.UNKNOWN, phone(PhonePhase.IDLE, sentAt = 0), now))
    }

    @Test
    fun aMemoTakesTheHighlightsSession() {
        val state = phone(PhonePhase.RECORDING)
        val onPhone = current(Phase.IDLE, 0, Mode.UNKNOWN, state, now)
        // The text is trimmed. The memo equals the highlight for the same inputs, turned into a
        // memo and tied to the phone's session start of 42.
        val memo = memo("m", "  note ", onPhone, state, watchStartedAt = 1, watchOwner = "w", now = now)
        assertEquals(highlight("m", onPhone, state, 1, "w", now)!!.copy(type = EventType.MEMO, text = "note"), memo)
        assertEquals(42, memo.sessionStartedAt)
        assertEquals(Source.PHONE, memo.source)

        // With nothing recording, the memo stands alone and takes PC and u1 from the phone state.
        val idle = memo("m", "note", Current.Idle(false), state, 1, "w", now)
        assertEquals(WatchEvent.memo("m", "note", now, Mode.PC, "u1"), idle)
        // No highlight is made while the watch is saving.
        assertNull(highlight("h", Current.OnWatch(Phase.SAVING, 1, Mode.PC), state, 1, "w", now))
    }

    @Test
    fun aReplyWithAnUnknownResultIsAnError() {
        // Result names match only as written in lower case, so OK is unknown and becomes ERROR. An
        // id that is not a string rejects the whole reply.
        assertEquals(Reply("1", Result.ERROR), Reply.fromMap(mapOf("id" to "1", "result" to "OK")))
        assertEquals(Reply("1", Result.BUSY), Reply.fromMap(mapOf("id" to "1", "result" to "busy")))
        assertNull(Reply.fromMap(mapOf("id" to 1, "result" to "ok")))
    }

    @Test
    fun remindersComeFiveMinutesAheadOnceAndNeverBeforeNow() {
        val soon = Meeting("a", "A", now + 60_000, now + 120_000)
        val later = Meeting("b", "B", now + 3_600_000, now + 7_200_000)
        val past = Meeting("c", "C", now - 60_000, now + 60_000)
        // The meeting already under way gets no reminder. The one a minute out is reminded at now
        // rather than in the past, and the later one at startsAt minus REMIND_BEFORE_MS. Keys take
        // the form id@startsAt.
        assertEquals(
            listOf(Reminder("a@${soon.startsAt}", now, soon), Reminder("b@${later.startsAt}", later.startsAt - REMIND_BEFORE_MS, later)),
            reminders(listOf(past, soon, later), now, emptySet()),
        )
        // Keys already in the handled set are left out.
        assertEquals(listOf("a@${soon.startsAt}"), reminders(listOf(soon, later), now, setOf("b@${later.startsAt}")).map { it.key })
    }

    @Test
    fun theRunningMeetingIsTheNextOne() {
        val running = Meeting("a", "A", now - 60_000, now + 60_000)
        val later = Meeting("b", "B", now + 60_000, now + 120_000)
        // A meeting still running counts as next ahead of a later one, but one that ends exactly
        // at now no longer does.
        assertEquals(running, nextMeeting(listOf(later, running), now))
        assertEquals(later, nextMeeting(listOf(later, running.copy(endsAt = now)), now))
    }

    @Test
    fun glancePrecedence() {
        val meeting = Meeting("a", "A", now + 60_000, now + 120_000)
        val idle = Current.Idle(false)
        // Any recording, on the watch or the phone, comes before meeting information.
        assertEquals(Glance.Recording(true, 7), glance(Current.OnWatch(Phase.PAUSED, 7, Mode.PC), null, now))
        assertEquals(Glance.Recording(false, 8), glance(Current.OnPhone(false, 8, Mode.PC), null, now))
        // Having no phone state reads as not synced.
        assertEquals(Glance.NotSynced, glance(idle, null, now))
        // A known meeting shows even when the calendar reads NONE.
        assertEquals(Glance.Next(meeting), glance(idle, phone(PhonePhase.IDLE, now, meeting, calendar = Calendar.NONE), now))
        assertEquals(Glance.NoMeetings, glance(idle, phone(PhonePhase.IDLE), now))
        assertEquals(Glance.NoCalendar, glance(idle, phone(PhonePhase.IDLE, calendar = Calendar.NONE), now))
        // An UNKNOWN calendar with no meetings counts as not synced.
        assertEquals(Glance.NotSynced, glance(idle, phone(PhonePhase.IDLE, calendar = Calendar.UNKNOWN), now))
    }

    @Test
    fun clockFormatting() {
        // Negative times clamp to 0:00, minutes are not padded below an hour, and hours appear
        // from 3,600,000 ms.
        assertEquals("0:00", clock(-5))
        assertEquals("1:05", clock(65_000))
        assertEquals("59:59", clock(3_599_999))
        assertEquals("1:02:05", clock(3_725_000))
    }
}
