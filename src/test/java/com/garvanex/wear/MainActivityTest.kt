package com.garvanex.wear

import com.google.android.gms.wearable.DataLayer
import org.junit.Assert.assertEquals
import org.junit.Test

class MainActivityTest : AppTest() {
    @Test
    fun opensOnTheHomeScreen() {
        DataLayer.connect(PHONE, Protocol.PHONE_CAPABILITY)
        val activity = launch().get()
        assertEquals(
            listOf("Garvanex", "Mode unknown", "Start", "Memo", "Not synced with the phone"),
            texts(activity),
        )
    }
}
