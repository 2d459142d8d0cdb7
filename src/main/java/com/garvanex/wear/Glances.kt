package com.garvanex.wear

import android.content.ComponentName
import android.content.Context

import androidx.wear.tiles.TileService
import androidx.wear.watchface.complications.datasource.ComplicationDataSourceUpdateRequester

import com.garvanex.recording.WatchRecorder

/** The one truth both surfaces draw from. */
object Glances {
    /** `now` is the time the glance is evaluated at. */
    fun read(context: Context, now: Long = System.currentTimeMillis()): Glance {
        // Read once so that the recording state and the glance use the same phone state.
        val state = Prefs(context).phoneState
        // One `now` drives both the elapsed time and the glance, so they match the same instant.
        return glance(
            current(
                phase = WatchRecorder.phase,
                elapsedMs = WatchRecorder.elapsedMs(now),
                watchMode = WatchRecorder.current?.extra?.get("mode").let(Mode::of),
                phone = state,
                now = now,
            ),
            state,
            now,
        )
    }

    /** Asks both the tile and the complication to redraw. */
    fun update(context: Context) {
        TileService.getUpdater(context).requestUpdate(GarvanexTileService::class.java)
        // requestUpdateAll refreshes every complication slot backed by this data source.
        ComplicationDataSourceUpdateRequester
            .create(context, ComponentName(context, GarvanexComplicationService::class.java))
            .requestUpdateAll()
    }
}
