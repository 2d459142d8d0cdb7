// Stand-in for what Google Play services keeps between a watch and its paired phone: the data items
// of every node, the connected nodes and their capabilities, and the messages the watch sent. The
// phone's side (a test, or the start) connects its node, puts its own items and reads what the
// watch put or sent; the events it gets back are handed to the app's WearableListenerService.
package com.google.android.gms.wearable

import android.net.Uri
import java.util.concurrent.CopyOnWriteArrayList

object DataLayer {
    /** This watch's own node id. */
    const val WATCH = "watch"

    private val items = LinkedHashMap<String, DataItem>()
    private val nodes = LinkedHashMap<String, Pair<Node, Set<String>>>()

    /** Messages the watch sent to a connected node, oldest first. */
    val sent = CopyOnWriteArrayList<MessageEvent>()

    @Synchronized
    fun connect(id: String, vararg capabilities: String, nearby: Boolean = true) {
        nodes[id] = Node(id, nearby) to capabilities.toSet()
    }

    @Synchronized
    fun disconnect(id: String) {
        nodes.remove(id)
    }

    /** Unpairs: every node, item and message is forgotten. */
    @Synchronized
    fun reset() {
        nodes.clear()
        items.clear()
        sent.clear()
    }

    @Synchronized
    fun node(id: String): Node? = nodes[id]?.first

    @Synchronized
    fun nodesWith(capability: String): Set<Node> =
        nodes.values.filter { capability in it.second }.map { it.first }.toSet()

    @Synchronized
    fun items(): List<DataItem> = items.values.toList()

    /** The data map of the item at [path], whichever node put it. */
    @Synchronized
    fun item(path: String): DataMap? = items.values.firstOrNull { it.uri.path == path }?.dataMap

    @Synchronized
    fun store(node: String, path: String, map: DataMap): DataItem {
        val uri = Uri.Builder().scheme("wear").authority(node).path(path).build()
        return DataItem(uri, map).also { items[uri.toString()] = it }
    }

    @Synchronized
    fun delete(uri: Uri): Int {
        val gone = items.values.filter { item ->
            (uri.authority == "*" || uri.authority == item.uri.authority) && item.uri.path == uri.path
        }
        gone.forEach { items.remove(it.uri.toString()) }
        return gone.size
    }

    /** The phone [node] puts its own item; the change comes back as the system hands it over. */
    fun put(node: String, path: String, map: DataMap): DataEventBuffer =
        DataEventBuffer(listOf(DataEvent(DataEvent.TYPE_CHANGED, store(node, path, map))))

    /** A message from the phone [node], as the system hands it over. */
    fun message(node: String, path: String, data: ByteArray) = MessageEvent(path, data, node)
}
