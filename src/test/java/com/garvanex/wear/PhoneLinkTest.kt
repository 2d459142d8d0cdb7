/*
 * Tests how the watch follows and drives the paired phone. Phone states put through the data layer
 * decide what the screen shows. Taps send commands as messages on the command path, and each reply
 * is matched to its command by id. Highlights and memos go to the phone as data items under the
 * event path. A phone ack deletes a sent recording, and a phone alert raises a notification. Each
 * test starts with the phone node connected and advertising the phone capability.
 */
package com.garvanex.wear

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.speech.RecognizerIntent
import com.garvanex.recording.Json
import com.garvanex.recording.RecordingMeta
import com.garvanex.recording.Run
import com.garvanex.recording.WatchRecorder
import com.google.android.gms.wearable.DataLayer
import com.google.android.gms.wearable.DataMap
import com.google.android.gms.wearable.DataMapItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class PhoneLinkTest : AppTest() {
    @Before
    fun pair() {
        // Runs before every test, so a test that needs an unreachable phone must disconnect the
        // node itself.
        DataLayer.connect(PHONE, Protocol.PHONE_CAPABILITY)
    }

    /** The last command the watch sent, as the phone reads it. */
    private fun command(): Map<String, Any?> {
        // Only the newest message is read. The path assertion fails the test if the watch last
        // sent anything but a command.
        val sent = DataLayer.sent.last()
        assertEquals(Protocol.COMMAND, sent.path)
        // The payload is JSON text in bytes, and the !! fails the test if it does not parse.
        return Json.read(String(sent.data))!!
    }

    private fun event(): Map<String, Any?> {
        // single fails if no event item or more than one is present, so each test may leave at
        // most one event on the data layer.
        val item = DataLayer.items().single { it.uri.path!!.startsWith(Protocol.EVENT) }
        // PhoneLink.json turns the item's DataMap back into JSON text so the fields can be read by
        // name.
        return Json.read(PhoneLink.json(DataMapItem.fromDataItem(item).dataMap)!!)!!
    }

    @Test
    fun followsThePhone() {
        val activity = launch().get()
        val now = System.currentTimeMillis()
        // 65_000 ms is 65 s, which shows as 1:05. The mode "online" is shown as "Online meeting".
        phoneState(state("recording", now, "elapsedMs" to 65_000, "mode" to "online", "sessionStartedAt" to 5))
        assertEquals(
            listOf("Recording", "1:05", "Recording on the phone", "Online meeting", "Highlight", "Pause", "Stop", "Memo"),
            texts(activity),
        )
        // Each state is stamped 1 ms later than the one before, so each is newer and is kept. A
        // meeting without a title one hour (3_600_000 ms) ahead shows as "Untitled meeting". The
        // regex leaves the time format open.
        phoneState(state("idle", now + 1, "calendar" to "ok", "meetings" to listOf(mapOf("id" to "m", "startsAt" to now + 3_600_000))))
        assertTrue(Regex("Next at .+\nUntitled meeting").matches(texts(activity).last()))
        // The calendar is readable but lists nothing, which differs from "none" below.
        phoneState(state("idle", now + 2, "calendar" to "ok"))
        assertEquals("No more meetings", texts(activity).last())
        phoneState(state("idle", now + 3, "calendar" to "none"))
        assertEquals("No calendar", texts(activity).last())
        // 1_000 ms shows as 0:01 with the phase in the first two lines.
        phoneState(state("paused", now + 4, "elapsedMs" to 1_000))
        assertEquals(listOf("Paused", "0:01"), texts(activity).take(2))
        // An older state is not stored.
        phoneState(state("idle", now))
        // The state stamped now is older than now + 4, so the screen still shows the paused phase.
        assertEquals("Paused", texts(activity)[0])
    }

    @Test
    fun onlyAParsableStateNoOlderThanTheHeldOneIsKept() {
        val prefs = Prefs(app)
        // Worked case: time 10 is stored, time 9 is older and gives null, and bad JSON gives null.
        // The same time 10 is not older, so busy replaces idle and becomes the held state.
        assertEquals(PhonePhase.IDLE, prefs.savePhoneState(state("idle", 10))?.phase)
        assertNull(prefs.savePhoneState(state("recording", 9)))
        assertNull(prefs.savePhoneState("{not json"))
        assertEquals(PhonePhase.BUSY, prefs.savePhoneState(state("busy", 10))?.phase)
        assertEquals(PhonePhase.BUSY, prefs.phoneState?.phase)
    }

    @Test
    fun aLiveStateNotHeardForTwoMinutesIsUnheard() {
        val activity = launch().get()
        // 121_000 ms is one second past two minutes. A recording state that old counts as unheard,
        // and the start action comes back.
        phoneState(state("recording", System.currentTimeMillis() - 121_000))
        assertTrue("Phone not heard from" in texts(activity))
        assertTrue("Start" in texts(activity))
    }

    @Test
    fun drivesThePhonesRecorder() {
        val activity = launch().get()
        click(activity, "Start")
        click(activity, "On phone")
        val start = command()
        assertEquals("start", start["cmd"])
        // The second line holds the pending command's status while the watch waits for a reply.
        assertEquals("Sending…", texts(activity)[1])
        // The reply must carry the same id as the command. The "needNotice" result turns into an
        // instruction for the user.
        message(Protocol.REPLY, Json.write(mapOf("id" to start["id"], "result" to "needNotice")))
        assertEquals("Accept the notice on the phone", texts(activity)[1])

        phoneState(state("recording"))
        click(activity, "Pause")
        assertEquals("pause", command()["cmd"])
        // command() is read again after the pause, so the id is the one of the pause command. An
        // "ok" reply clears the sending status.
        message(Protocol.REPLY, Json.write(mapOf("id" to command()["id"], "result" to "ok")))
        assertFalse("Sending…" in texts(activity))
        phoneState(state("paused"))
        click(activity, "Resume")
        assertEquals("resume", command()["cmd"])
        message(Protocol.REPLY, Json.write(mapOf("id" to command()["id"], "result" to "ok")))
        click(activity, "Stop")
        // Stop needs two taps. The first tap only relabels the button, and the command goes out
        // only on the second.
        click(activity, "Tap again to stop")
        assertEquals("stop", command()["cmd"])
    }

    @Test
    fun repliesOnlyCountForThePendingCommand() {
        val activity = launch().get()
        phoneState(state("recording"))
        click(activity, "Pause")
        // A reply whose id is not the pending command's is ignored, so the status stays at
        // sending.
        message(Protocol.REPLY, Json.write(mapOf("id" to "other", "result" to "busy")))
        assertEquals("Sending…", texts(activity)[1])
        // Moves the main looper eight seconds ahead. The wait for a reply has ended by then and
        // the status reports it.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        assertEquals("No reply from the phone", texts(activity)[1])
        // A late reply is dropped.
        message(Protocol.REPLY, Json.write(mapOf("id" to command()["id"], "result" to "busy")))
        // The command is no longer pending once it has timed out, so its real reply changes
        // nothing.
        assertEquals("No reply from the phone", texts(activity)[1])

        DataLayer.disconnect(PHONE)
        click(activity, "Pause")
        assertEquals("Phone unreachable", texts(activity)[1])
        // With no connected node the command is not sent, and the screen shows the unreachable
        // text in two places.
        assertEquals(2, texts(activity).count { it == "Phone unreachable" })
    }

    @Test
    fun aHighlightGoesToThePhone() {
        val activity = launch().get()
        // The highlight copies sessionStartedAt, owner and mode from the phone's state into the
        // event.
        phoneState(state("recording", System.currentTimeMillis(), "elapsedMs" to 61_000, "sessionStartedAt" to 7, "owner" to "u1", "mode" to "pc"))
        click(activity, "Highlight")
        val event = event()
        assertEquals("highlight", event["type"])
        assertEquals("phone", event["source"])
        assertEquals(7, event["sessionStartedAt"])
        assertEquals("pc", event["mode"])
        assertEquals("u1", event["owner"])
        val offset = (event["offsetMs"] as Number).toLong()
        // Only a lower bound on elapsedMs is checked, so time that passes before the click is
        // allowed for.
        assertTrue(offset >= 61_000)
        // The label uses the same clock formatting as the offset that was sent, so both agree.
        assertEquals("Marked at ${clock(offset)}", texts(activity)[1])
    }

    @Test
    fun aVoiceMemoGoesToThePhone() {
        val activity = launch().get()
        click(activity, "Memo")
        click(activity, "Continue")
        val asked = shadowOf(activity).nextStartedActivityForResult
        // The memo is taken through the system speech recognizer, started for a result.
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.action)
        // The surrounding spaces here check that the text is trimmed before it is sent.
        val result = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(" call Ann "))
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, result)
        idle()
        val event = event()
        assertEquals("memo", event["type"])
        assertEquals("call Ann", event["text"])
        // With no phone state held, the memo event carries no source field, unlike the highlight
        // above.
        assertNull(event["source"])
        assertEquals("Memo saved", texts(activity)[1])
    }

    @Test
    fun aBlankOrUnavailableMemoSaysSo() {
        val activity = launch().get()
        phoneState(state("idle", System.currentTimeMillis(), "mode" to "online"))
        click(activity, "Memo")
        val asked = shadowOf(activity).nextStartedActivityForResult
        // A result of only spaces trims to nothing and is reported as a failed memo.
        val blank = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(" "))
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, blank)
        idle()
        assertEquals("Memo failed", texts(activity)[1])

        // With activity checking on, Robolectric throws when no activity resolves an intent. The
        // recognizer then cannot start, and the screen says so.
        shadowOf(app).checkActivities(true)
        click(activity, "Memo")
        assertEquals("Speech input unavailable", texts(activity)[1])
    }

    @Test
    fun theAckDeletesASentRecording() {
        val store = WatchRecorder.store(app)
        for (id in listOf("w1-1", "w1-2")) {
            // Two finished recordings, each with one closed run and audio on disk, wait to be
            // sent.
            store.save(RecordingMeta(id, 1_000, listOf(Run(1_000, 2_000)), done = true))
            store.audio(id).writeText("audio")
        }
        val activity = launch().get()
        // The watch puts each recording under /garvanex/rec/<id>, and the test waits until w1-2's
        // item exists.
        await { DataLayer.item("/garvanex/rec/w1-2") != null }
        assertEquals("2 recordings waiting for the phone", texts(activity).last())

        // The phone's ack for w1-1 removes its audio, its rec item and the ack item itself. The
        // waiting count drops from 2 to 1.
        phoneItem("/garvanex/ack/w1-1")
        assertEquals("1 recording waiting for the phone", texts(activity).last())
        assertFalse(store.audio("w1-1").exists())
        assertNull(DataLayer.item("/garvanex/rec/w1-1"))
        assertNull(DataLayer.item("/garvanex/ack/w1-1"))

        // An ack left while the app was away is found on resume.
        DataLayer.put(PHONE, "/garvanex/ack/w1-2", DataMap())
        // A new activity set up to resumed picks up an ack the phone put while no screen was
        // listening.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        await { store.list().isEmpty() }
        assertNull(DataLayer.item("/garvanex/ack/w1-2"))
    }

    @Test
    fun anAckWithAnInvalidIdDeletesNothing() {
        val store = WatchRecorder.store(app)
        store.save(RecordingMeta("w1-1", 1_000, listOf(Run(1_000, 2_000)), done = true))
        // Ids with a path part or a file extension are refused, so the stored recording survives
        // both calls.
        PhoneLink(app).confirmed("../w1-1")
        PhoneLink(app).confirmed("w1-1.json")
        assertEquals(1, store.list().size)
    }

    @Test
    fun thePhonesSilenceAlertIsRaised() {
        // An alert message with silence set raises exactly one notification.
        message(Protocol.ALERT, """{"silence": true}""")
        val alert = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Silence", alert.extras.getString("android.title"))
        assertEquals("The phone hears nothing. Is the recording still wanted?", alert.extras.getString("android.text"))
    }
}
