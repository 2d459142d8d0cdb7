package com.garvanex.wear

import android.app.Application
import android.os.Looper
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.wear.tiles.TileUpdater
import com.garvanex.recording.Json
import com.garvanex.recording.RecorderService
import com.garvanex.recording.WatchRecorder
import com.google.android.gms.wearable.DataLayer
import com.google.android.gms.wearable.DataMap
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** What the tests share: the app as the system starts it, the phone's side, and the screen. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Objects outlive a test in Robolectric's sandbox: what one test left is cleared. */
    @After
    fun clear() {
        WatchRecorder.set(WatchRecorder.Phase.IDLE, null)
        idle()
        listOf(WatchRecorder::class.java, Bus::class.java).forEach { type ->
            (type.getDeclaredField("listeners").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
        }
        DataLayer.reset()
        TileUpdater.requested.clear()
        RecorderService.minFreeBytes = 20L shl 20
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done], while background threads do their part. */
    fun await(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < until)
            Thread.sleep(5)
            idle()
        }
    }

    /** MainActivity launched as the system does, with its splash passed. */
    fun launch(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        }

    fun column(activity: MainActivity): LinearLayout {
        val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        return (root.getChildAt(0) as ScrollView).getChildAt(0) as LinearLayout
    }

    /** The screen's lines, top to bottom. */
    fun texts(activity: MainActivity): List<String> {
        idle()
        val column = column(activity)
        return (0 until column.childCount).map { (column.getChildAt(it) as TextView).text.toString() }
    }

    fun button(activity: MainActivity, text: String): TextView {
        val column = column(activity)
        return (0 until column.childCount).map { column.getChildAt(it) as TextView }
            .first { it.text.toString() == text }
    }

    fun click(activity: MainActivity, text: String) {
        val view = button(activity, text)
        assertTrue("$text is not enabled", view.isClickable)
        view.performClick()
        idle()
    }

    /** An item the phone puts, as the system hands it to ListenerService. */
    fun phoneItem(path: String, map: DataMap = DataMap()) {
        Robolectric.setupService(ListenerService::class.java).onDataChanged(DataLayer.put(PHONE, path, map))
        idle()
    }

    fun phoneState(json: String) = phoneItem(Protocol.STATE, DataMap().apply { putString(Protocol.JSON, json) })

    /** A message from the phone, as the system hands it to ListenerService. */
    fun message(path: String, json: String) {
        Robolectric.setupService(ListenerService::class.java)
            .onMessageReceived(DataLayer.message(PHONE, path, json.toByteArray()))
        idle()
    }

    /** The phone's state as its app writes it. */
    fun state(
        phase: String = "idle",
        sentAt: Long = System.currentTimeMillis(),
        vararg extra: Pair<String, Any?>,
    ): String = Json.write(mapOf("v" to 1, "phase" to phase, "sentAt" to sentAt) + extra)

    companion object {
        const val PHONE = "phone"
    }
}
