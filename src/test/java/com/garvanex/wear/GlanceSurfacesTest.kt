/*
 * Exercises the watch's glance surfaces under Robolectric. Phone states go in through
 * AppTest.phoneState, as ListenerService would receive them. The tests then read what the app left
 * behind: the shadowed NotificationManager, AlarmManager and Vibrator, the answers from the tile
 * and complication services, and the broadcasts sent. Reminder alarms are fired by calling
 * ReminderReceiver directly with the scheduled intent. Each state sent in a test carries a later
 * sentAt than the one before it.
 */
package com.garvanex.wear

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Vibrator
import androidx.wear.protolayout.ActionBuilders
import androidx.wear.protolayout.LayoutElementBuilders
import androidx.wear.tiles.RequestBuilders
import androidx.wear.tiles.TileUpdater
import androidx.wear.watchface.complications.data.ComplicationData
import androidx.wear.watchface.complications.data.ComplicationType
import androidx.wear.watchface.complications.data.LongTextComplicationData
import androidx.wear.watchface.complications.data.ShortTextComplicationData
import androidx.wear.watchface.complications.datasource.ComplicationDataSourceService
import androidx.wear.watchface.complications.datasource.ComplicationRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Instant

class GlanceSurfacesTest : AppTest() {
    /**
     * Read once per test instance; every meeting time here is an offset from it.
     */
    private val now = System.currentTimeMillis()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    /**
     * Each meeting lasts 30 minutes, that is 1,800,000 ms.
     */
    private fun meeting(startsAt: Long, title: String = "Budget", id: String = "m1") =
        mapOf("id" to id, "title" to title, "startsAt" to startsAt, "endsAt" to startsAt + 1_800_000)

    /** The alarm's broadcast, delivered to ReminderReceiver as the system does. */
    private fun fire(alarm: Intent = shadowOf(alarms.scheduledAlarms.single().operation).savedIntent): Intent {
        // The default argument requires exactly one scheduled alarm, since single throws
        // otherwise. The receiver is called directly rather than through the alarm, and idle then
        // runs anything it posted to the main looper.
        ReminderReceiver().onReceive(app, alarm)
        idle()
        return alarm
    }

    @Test
    fun aMeetingIsRemindedFiveMinutesAheadAndOffersARecording() {
        // Ten minutes ahead, so startsAt minus REMIND_BEFORE_MS still lies after now and the alarm
        // is set there rather than pulled forward to now.
        val startsAt = now + 600_000
        phoneState(state("idle", now, "meetings" to listOf(meeting(startsAt))))
        assertEquals(startsAt - REMIND_BEFORE_MS, alarms.scheduledAlarms.single().triggerAtTime)

        val alarm = fire()
        // Sent after the alarm fired and adding a second meeting an hour out. The single
        // notification shows that the handled reminder is not posted a second time.
        phoneState(state("idle", now + 1, "meetings" to listOf(meeting(startsAt), meeting(now + 3_600_000, id = "m2"))))
        val reminder = notifications.allNotifications.single()
        assertEquals("reminders", reminder.channelId)
        assertEquals("Meeting in 5 minutes", reminder.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Budget", reminder.extras.getString(Notification.EXTRA_TEXT))
        // Tapping the reminder opens MainActivity on the record-where choice.
        val tap = shadowOf(reminder.contentIntent).savedIntent
        val activity = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        assertEquals("Record where?", texts(activity)[0])

        // Handled once: its alarm is not set again. A meeting that went away loses its alarm.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        // With the earlier notification cleared, the empty list shows that firing the same intent
        // again posts nothing.
        fire(alarm)
        assertTrue(notifications.allNotifications.isEmpty())
        // Only m2's alarm remains: an hour out, less REMIND_BEFORE_MS.
        assertEquals(now + 3_600_000 - REMIND_BEFORE_MS, alarms.scheduledAlarms.single().triggerAtTime)
        phoneState(state("idle", now + 2))
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun noReminderWhileThePhoneRecords() {
        // fire's default needs exactly one scheduled alarm, so the meeting still gets an alarm
        // while the phone records; only the notification is held back.
        phoneState(state("recording", now, "meetings" to listOf(meeting(now + 600_000))))
        fire()
        assertTrue(notifications.allNotifications.isEmpty())
    }

    /**
     * Flattens a tile layout into its Text strings, depth first through Column and Box; any other
     * element adds nothing.
     */
    private fun texts(element: LayoutElementBuilders.LayoutElement): List<String> = when (element) {
        is LayoutElementBuilders.Text -> listOf(element.text)
        is LayoutElementBuilders.Column -> element.contents.flatMap(::texts)
        is LayoutElementBuilders.Box -> element.contents.flatMap(::texts)
        else -> emptyList()
    }

    @Test
    fun theTileShowsTheGlanceAndOpensTheApp() {
        val service = Robolectric.setupService(GarvanexTileService::class.java)
        // This request comes before any phone state has arrived.
        var tile = service.onTileRequest(RequestBuilders.TileRequest()).get()
        val layout = tile.tileTimeline!!.root as LayoutElementBuilders.Box
        assertEquals(listOf("Garvanex", "Not synced with the phone", "Summaries left: —"), texts(layout))
        // Refreshes every fifteen minutes when idle and unsynced, but every minute while a
        // recording is shown below.
        assertEquals(15 * 60_000L, tile.freshnessIntervalMillis)
        val open = layout.modifiers!!.clickable!!.onClick as ActionBuilders.LaunchAction
        assertEquals(MainActivity::class.java.name, open.androidActivity!!.className)
        assertEquals(tile.resourcesVersion, service.onTileResourcesRequest(RequestBuilders.ResourcesRequest()).get().version)

        phoneState(state("paused", now, "elapsedMs" to 3_725_000, "summariesLeft" to 4))
        tile = service.onTileRequest(RequestBuilders.TileRequest()).get()
        // 3,725,000 ms is 1 h 2 min 5 s, shown as 1:02:05.
        assertEquals(listOf("Garvanex", "Paused", "1:02:05", "Summaries left: 4"), texts(tile.tileTimeline!!.root))
        assertEquals(60_000L, tile.freshnessIntervalMillis)

        phoneState(state("idle", now + 1, "meetings" to listOf(meeting(now + 600_000, title = ""))))
        tile = service.onTileRequest(RequestBuilders.TileRequest()).get()
        // Only the Next at prefix is fixed here. The meeting's empty title falls back to Untitled
        // meeting on the next line.
        assertTrue(Regex("Next at .+").matches(texts(tile.tileTimeline!!.root)[1]))
        assertEquals("Untitled meeting", texts(tile.tileTimeline!!.root)[2])
        // Each stored state asked the tile to refresh.
        assertEquals(2, TileUpdater.requested.count { it == GarvanexTileService::class.java })
    }

    /**
     * Returns whatever the service passed to the listener by the time onComplicationRequest
     * returned. The result is null when the service answered null or had not answered yet.
     */
    private fun complication(type: ComplicationType): ComplicationData? {
        var data: ComplicationData? = null
        Robolectric.setupService(GarvanexComplicationService::class.java).onComplicationRequest(
            ComplicationRequest(1, type, false),
            object : ComplicationDataSourceService.ComplicationRequestListener {
                override fun onComplicationData(complicationData: ComplicationData?) {
                    data = complicationData
                }
            },
        )
        return data
    }

    @Test
    fun theComplicationShowsTheSameGlance() {
        val at = Instant.ofEpochMilli(now)
        phoneState(state("recording", now, "elapsedMs" to 65_000))
        val short = complication(ComplicationType.SHORT_TEXT) as ShortTextComplicationData
        // 65,000 ms shows as 01:05 with two-digit minutes, unlike clock's 1:05 in LogicTest.
        assertEquals("01:05", short.text.getTextAt(app.resources, at).toString())
        assertEquals("REC", short.title!!.getTextAt(app.resources, at).toString())
        assertEquals(MainActivity::class.java.name, shadowOf(short.tapAction).savedIntent.component!!.className)
        // RANGED_VALUE gets no data.
        assertNull(complication(ComplicationType.RANGED_VALUE))

        phoneState(state("paused", now + 1, "elapsedMs" to 65_000))
        assertEquals("Paused", (complication(ComplicationType.SHORT_TEXT) as ShortTextComplicationData).text.getTextAt(app.resources, at).toString())

        phoneState(state("idle", now + 2, "calendar" to "none"))
        val long = complication(ComplicationType.LONG_TEXT) as LongTextComplicationData
        assertEquals("No calendar", long.title!!.getTextAt(app.resources, at).toString())
        assertEquals("—", long.text.getTextAt(app.resources, at).toString())
        // Storing the states also broadcast the request to update every complication.
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "android.support.wearable.complications.ACTION_REQUEST_UPDATE_ALL" })

        val before = Instant.now()
        val preview = Robolectric.setupService(GarvanexComplicationService::class.java).getPreviewData(ComplicationType.SHORT_TEXT)
        // The preview is fixed text, whatever state is stored.
        assertEquals("12:34", (preview as ShortTextComplicationData).text.getTextAt(app.resources, before).toString())
    }

    @Test
    fun withNotificationsOffAnAlertOnlyVibrates() {
        // With notifications off, nothing is posted and the alert only vibrates: no delay, 300 ms
        // on, 150 off, 300 on, and a repeat of -1 so the pattern plays once.
        notifications.setNotificationsEnabled(false)
        Alerts.silence(app, onWatch = true)
        assertTrue(notifications.allNotifications.isEmpty())
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        assertEquals(listOf(0L, 300L, 150L, 300L), vibrator.pattern.toList())
        assertEquals(-1, vibrator.repeat)
    }
}
