// Stand-in for the Wearable data layer of Google Play services (com.google.android.gms.wearable):
// the clients the app calls, on one in-memory data layer for the process (DataLayer.kt), which also
// plays the paired phone's side.
package com.google.android.gms.wearable

import android.content.Context
import android.net.Uri
import com.google.android.gms.tasks.Task
import java.io.FileInputStream
import java.io.IOException

object Wearable {
    fun getDataClient(context: Context) = DataClient()

    fun getMessageClient(context: Context) = MessageClient()

    fun getCapabilityClient(context: Context) = CapabilityClient()
}

class DataClient {
    /** Stores the item under this watch's node and its path; its assets are read in at once. */
    fun putDataItem(request: PutDataRequest): Task<DataItem> {
        val map = DataMap()
        request.dataMap.entries.forEach { (key, value) ->
            map.entries[key] = if (value is Asset && value.fd != null) {
                Asset.createFromBytes(FileInputStream(value.fd.fileDescriptor).readBytes())
            } else {
                value
            }
        }
        return Task.forResult(DataLayer.store(DataLayer.WATCH, request.uri.path!!, map))
    }

    val dataItems: Task<DataItemBuffer>
        get() = Task.forResult(DataItemBuffer(DataLayer.items()))

    /** Removes the item at the uri's path; authority "*" stands for every node. */
    fun deleteDataItems(uri: Uri, filter: Int): Task<Int> = Task.forResult(DataLayer.delete(uri))

    companion object {
        const val FILTER_LITERAL = 0
    }
}

class MessageClient {
    /** Succeeds only to a connected node, which can then read what was sent. */
    fun sendMessage(nodeId: String, path: String, data: ByteArray): Task<Int> {
        if (DataLayer.node(nodeId) == null) return Task.forException(IOException("node $nodeId is not connected"))
        DataLayer.sent += MessageEvent(path, data, DataLayer.WATCH)
        return Task.forResult(DataLayer.sent.size)
    }
}

class CapabilityClient {
    fun getCapability(capability: String, filter: Int): Task<CapabilityInfo> =
        Task.forResult(CapabilityInfo(DataLayer.nodesWith(capability)))

    companion object {
        const val FILTER_REACHABLE = 1
    }
}

class CapabilityInfo(val nodes: Set<Node>)

data class Node(val id: String, val isNearby: Boolean)

class Asset private constructor(internal val fd: android.os.ParcelFileDescriptor?, val data: ByteArray?) {
    companion object {
        fun createFromFd(fd: android.os.ParcelFileDescriptor) = Asset(fd, null)

        fun createFromBytes(data: ByteArray) = Asset(null, data)
    }
}

class DataMap {
    internal val entries = LinkedHashMap<String, Any>()

    fun putString(key: String, value: String) { entries[key] = value }

    fun getString(key: String): String? = entries[key] as? String

    fun putLong(key: String, value: Long) { entries[key] = value }

    fun putAsset(key: String, value: Asset) { entries[key] = value }

    fun getAsset(key: String): Asset? = entries[key] as? Asset
}

class PutDataRequest internal constructor(val uri: Uri, val dataMap: DataMap) {
    /** Every put here is delivered at once. */
    fun setUrgent(): PutDataRequest = this
}

class PutDataMapRequest private constructor(private val path: String) {
    val dataMap = DataMap()

    fun asPutDataRequest() = PutDataRequest(Uri.Builder().scheme("wear").path(path).build(), dataMap)

    companion object {
        fun create(path: String) = PutDataMapRequest(path)
    }
}

class DataItem internal constructor(val uri: Uri, internal val dataMap: DataMap)

class DataMapItem private constructor(val dataMap: DataMap) {
    companion object {
        fun fromDataItem(item: DataItem) = DataMapItem(item.dataMap)
    }
}

class DataItemBuffer(private val items: List<DataItem>) : Iterable<DataItem> {
    override fun iterator() = items.iterator()

    fun release() {}
}

class DataEvent(val type: Int, val dataItem: DataItem) {
    companion object {
        const val TYPE_CHANGED = 1
    }
}

class DataEventBuffer(private val events: List<DataEvent>) : Iterable<DataEvent> {
    override fun iterator() = events.iterator()

    fun release() {}
}

class MessageEvent(val path: String, val data: ByteArray, val sourceNodeId: String)

/** The service the system binds for data changes and messages on the paths its manifest names. */
abstract class WearableListenerService : android.app.Service() {
    override fun onBind(intent: android.content.Intent?): android.os.IBinder? = null

    open fun onDataChanged(events: DataEventBuffer) {}

    open fun onMessageReceived(message: MessageEvent) {}
}
