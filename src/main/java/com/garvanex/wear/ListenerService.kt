/*
 * Routes phone traffic arriving on the watch. Changed data items at the state path are decoded and
 * handed to Incoming.state, and paths under the acknowledgement prefix are confirmed through
 * PhoneLink. Messages are parsed as JSON and either silence alerts or pass a reply to Bus
 * listeners.
 */
package com.garvanex.wear

import com.garvanex.recording.Json
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.WearableListenerService

/** Receives the phone's data items and messages, also when the app is not on screen. */
class ListenerService : WearableListenerService() {
    override fun onDataChanged(events: DataEventBuffer) {
        for (event in events) {
            // Deletions and other event types are skipped.
            if (event.type != DataEvent.TYPE_CHANGED) continue
            val path = event.dataItem.uri.path ?: continue
            when {
                path == Protocol.STATE -> {
                    val map = DataMapItem.fromDataItem(event.dataItem).dataMap
                    PhoneLink.json(map)?.let { Incoming.state(this, it) }
                }
                path.startsWith(Protocol.ACK) -> {
                    // The rest of the path after the prefix is what gets confirmed; listeners are
                    // notified afterwards so they see the confirmed state.
                    PhoneLink(this).confirmed(path.removePrefix(Protocol.ACK))
                    Bus.emit { it.onChange() }
                }
            }
        }
    }

    override fun onMessageReceived(message: MessageEvent) {
        val payload = String(message.data, Charsets.UTF_8)
        // Payloads that do not parse are dropped silently.
        val map = Json.read(payload) ?: return
        when (message.path) {
            // Only a boolean true silences; a missing key or a string "true" does nothing.
            Protocol.ALERT -> if (map["silence"] == true) {
                Alerts.silence(this, onWatch = false)
            }
            Protocol.REPLY -> Reply.fromMap(map)?.let { reply ->
                Bus.emit { it.onReply(reply) }
            }
        }
    }
}
