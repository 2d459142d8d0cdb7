// Stand-in for androidx.wear.tiles (not served by any registry here): the tile service the system
// binds and asks for tiles and resources, the requests it passes, the built tile, and the updater
// the app asks to refresh a tile.
package androidx.wear.tiles

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.wear.protolayout.ResourceBuilders
import androidx.wear.protolayout.TimelineBuilders
import com.google.common.util.concurrent.ListenableFuture

object RequestBuilders {
    class TileRequest

    class ResourcesRequest
}

object TileBuilders {
    class Tile(
        val resourcesVersion: String,
        val freshnessIntervalMillis: Long,
        val tileTimeline: TimelineBuilders.Timeline?,
    ) {
        class Builder {
            private var resourcesVersion = ""
            private var freshnessIntervalMillis = 0L
            private var tileTimeline: TimelineBuilders.Timeline? = null

            fun setResourcesVersion(value: String) = apply { resourcesVersion = value }

            fun setFreshnessIntervalMillis(value: Long) = apply { freshnessIntervalMillis = value }

            fun setTileTimeline(value: TimelineBuilders.Timeline) = apply { tileTimeline = value }

            fun build() = Tile(resourcesVersion, freshnessIntervalMillis, tileTimeline)
        }
    }
}

abstract class TileService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    abstract fun onTileRequest(requestParams: RequestBuilders.TileRequest): ListenableFuture<TileBuilders.Tile>

    abstract fun onTileResourcesRequest(
        requestParams: RequestBuilders.ResourcesRequest,
    ): ListenableFuture<ResourceBuilders.Resources>

    companion object {
        fun getUpdater(context: Context) = TileUpdater
    }
}

/** Keeps the tile services whose tiles the host is to ask for again, oldest first. */
object TileUpdater {
    val requested = java.util.concurrent.CopyOnWriteArrayList<Class<out TileService>>()

    fun requestUpdate(service: Class<out TileService>) {
        requested += service
    }
}
