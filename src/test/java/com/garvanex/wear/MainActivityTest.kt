/*
 * Checks the first screen with the phone connected. The app asks only for the notification
 * permission. Before any phone state arrives, it shows an unknown mode, the start and memo
 * actions, and that the watch is not synced.
 */
package com.garvanex.wear

import android.Manifest
import com.google.android.gms.wearable.DataLayer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {
    @Test
    fun opensOnTheHomeScreen() {
        DataLayer.connect(PHONE, Protocol.PHONE_CAPABILITY)
        val activity = launch().get()
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.toList())
        assertEquals(
            listOf("Garvanex", "Mode unknown", "Start", "Memo", "Not synced with the phone"),
            texts(activity),
        )
    }
}
