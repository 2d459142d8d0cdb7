/*
 * Builds the tile layout on each request. A column holds a fixed header, one or two rows chosen by
 * the current glance, and the summaries left as last stored in Prefs. The column sits inside a
 * padded full-size box whose click launches MainActivity. The tile is handed back through an
 * already-completed future, with a refresh interval of one minute while recording and fifteen
 * otherwise. The resources version is one constant shared by the tile and its resource response,
 * which adds no resources.
 */
package com.garvanex.wear

import android.text.format.DateFormat
import androidx.wear.protolayout.ActionBuilders
import androidx.wear.protolayout.ColorBuilders
import androidx.wear.protolayout.DimensionBuilders
import androidx.wear.protolayout.LayoutElementBuilders
import androidx.wear.protolayout.ModifiersBuilders
import androidx.wear.protolayout.ResourceBuilders
import androidx.wear.protolayout.TimelineBuilders
import androidx.wear.tiles.RequestBuilders
import androidx.wear.tiles.TileBuilders
import androidx.wear.tiles.TileService
import com.google.common.util.concurrent.ListenableFuture
import java.util.Date
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

/**
 * The watch's tile: the current glance from [Glances], the summaries left on
 * the phone, and a tap that opens the app.
 */
class GarvanexTileService : TileService() {

    /**
     * All work happens synchronously before the future is returned.
     */
    override fun onTileRequest(requestParams: RequestBuilders.TileRequest): ListenableFuture<TileBuilders.Tile> {
        val glance = Glances.read(this)

        // The column stretches to the tile's width, and every glance case adds its rows below this
        // header.
        val body = LayoutElementBuilders.Column.Builder()
            .setWidth(DimensionBuilders.expand())
            .addContent(text("Garvanex", sizeSp = 12f, colorRes = R.color.amber))

        // Elapsed time is rendered as static text, so it only changes when the system requests the
        // tile again.
        when (glance) {
            is Glance.Recording -> body
                .addContent(
                    text(
                        getString(if (glance.paused) R.string.paused else R.string.recording),
                        sizeSp = 14f,
                        colorRes = R.color.red,
                    ),
                )
                .addContent(
                    text(clock(glance.elapsedMs), sizeSp = 24f, colorRes = R.color.ivory),
                )

            is Glance.Next -> body
                .addContent(
                    text(
                        getString(R.string.next_meeting, time(glance.meeting.startsAt)),
                        sizeSp = 14f,
                        colorRes = R.color.muted,
                    ),
                )
                .addContent(
                    text(
                        glance.meeting.title.ifBlank {
                            // A blank meeting title falls back to the untitled text, as in the
                            // alerts and the complication.
                            getString(R.string.meeting_untitled)
                        },
                        sizeSp = 16f,
                        colorRes = R.color.ivory,
                    ),
                )

            // The three states without data each get one row with the same size and colour.
            Glance.NoMeetings -> body.addContent(
                text(getString(R.string.no_meetings), sizeSp = 15f, colorRes = R.color.ivory),
            )

            Glance.NoCalendar -> body.addContent(
                text(getString(R.string.no_calendar), sizeSp = 15f, colorRes = R.color.ivory),
            )

            Glance.NotSynced -> body.addContent(
                text(getString(R.string.not_synced), sizeSp = 15f, colorRes = R.color.ivory),
            )
        }

        // Summaries left, as last reported by the phone
        val summaries = Prefs(this).phoneState?.summariesLeft?.toString() ?: "—"
        // If no phone state is stored or it has no count, the row shows a dash.
        body.addContent(
            text(getString(R.string.summaries_left, summaries), sizeSp = 12f, colorRes = R.color.muted),
        )

        // The whole tile opens the app
        val tap = ModifiersBuilders.Clickable.Builder()
            .setId("open")
            .setOnClick(
                ActionBuilders.LaunchAction.Builder()
                    .setAndroidActivity(
                        ActionBuilders.AndroidActivity.Builder()
                            .setPackageName(packageName)
                            .setClassName(MainActivity::class.java.name)
                            .build(),
                    )
                    .build(),
            )
            .build()

        // The box fills the whole tile, so the clickable modifier covers every row. The 20 dp
        // padding applies on all four sides.
        val layout = LayoutElementBuilders.Box.Builder()
            .setWidth(DimensionBuilders.expand())
            .setHeight(DimensionBuilders.expand())
            .setModifiers(
                ModifiersBuilders.Modifiers.Builder()
                    .setClickable(tap)
                    .setPadding(ModifiersBuilders.Padding.Builder().setAll(DimensionBuilders.dp(20f)).build())
                    .build(),
            )
            .addContent(body.build())
            .build()

        // Minutes until the system asks again: every minute while recording,
        // otherwise every fifteen
        val freshness = if (glance is Glance.Recording) 1L else 15L

        // The minutes are converted to milliseconds, so 1 becomes 60,000 and 15 becomes 900,000.
        return Immediate(
            TileBuilders.Tile.Builder()
                .setResourcesVersion(RESOURCES)
                .setFreshnessIntervalMillis(TimeUnit.MINUTES.toMillis(freshness))
                .setTileTimeline(TimelineBuilders.Timeline.fromLayoutElement(layout))
                .build(),
        )
    }

    /**
     * Answers with the same version string as the tile and no images or other resources.
     */
    override fun onTileResourcesRequest(
        requestParams: RequestBuilders.ResourcesRequest,
    ): ListenableFuture<ResourceBuilders.Resources> =
        Immediate(
            ResourceBuilders.Resources.Builder().setVersion(RESOURCES).build(),
        )

    /**
     * Formats the epoch-millisecond time in the user's 12- or 24-hour style.
     */
    private fun time(at: Long): String =
        DateFormat.getTimeFormat(this).format(Date(at))

    /**
     * Text is capped at two lines, and the colour resource is resolved to an ARGB int at build
     * time.
     */
    private fun text(value: String, sizeSp: Float, colorRes: Int): LayoutElementBuilders.Text =
        LayoutElementBuilders.Text.Builder()
            .setText(value)
            .setMaxLines(2)
            .setFontStyle(
                LayoutElementBuilders.FontStyle.Builder()
                    .setSize(DimensionBuilders.sp(sizeSp))
                    .setColor(ColorBuilders.argb(getColor(colorRes)))
                    .build(),
            )
            .build()

    private companion object {
        // Must equal the version given in the resource response, so both read this constant.
        const val RESOURCES = "1"
    }

    /** A future that is already done. */
    private class Immediate<T : Any>(private val value: T) : ListenableFuture<T> {
        /**
         * Cancelling always fails because the value is complete from construction.
         */
        override fun cancel(mayInterruptIfRunning: Boolean): Boolean = false
        override fun isCancelled(): Boolean = false
        override fun isDone(): Boolean = true
        /**
         * Never blocks, since the value is stored before the future is handed out.
         */
        override fun get(): T = value
        override fun get(timeout: Long, unit: TimeUnit): T = value
        /**
         * Because the future is already done, each listener runs right away on the given executor.
         */
        override fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
    }
}
