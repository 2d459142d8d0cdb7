package com.garvanex.wear

import android.app.Activity
import android.os.Looper
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Starts the app as the system does (GarvanexApp, then the manifest's launcher activity), lets the
 * splash pass and prints the home screen top to bottom. Not part of the test run:
 * `mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false`.
 */
class Start : AppTest() {
    @Test
    fun start() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        texts(activity as MainActivity).forEach(::println)
    }
}
