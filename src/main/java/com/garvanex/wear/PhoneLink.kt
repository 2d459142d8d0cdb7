package com.garvanex.wear

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Log
import com.garvanex.recording.Json
import com.garvanex.recording.RecordingMeta
import com.garvanex.recording.WatchRecorder
import com.google.android.gms.wearable.Asset
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.DataMap
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import java.io.IOException

/** The watch's channel to its phones: commands go out as messages, events and
 *  recordings as data items, and state comes back from the phone's data items. */
class PhoneLink(context: Context) {

    private val app = context.applicationContext
    private val data = Wearable.getDataClient(app)

    /** True when a phone with the capability is reachable right now. */
    fun reachable(done: (Boolean) -> Unit) = phoneNode { done(it != null) }

    /** The phone to deliver to: a nearby one if there is one, else any phone. */
    private fun phoneNode(done: (String?) -> Unit) {
        Wearable.getCapabilityClient(app)
            .getCapability(Protocol.PHONE_CAPABILITY, CapabilityClient.FILTER_REACHABLE)
            .addOnSuccessListener { info ->
                val nodes = info.nodes
                // A nearby node is preferred; any other reachable phone is the fallback, and none
                // gives null.
                done((nodes.firstOrNull { it.isNearby } ?: nodes.firstOrNull())?.id)
            }
            .addOnFailureListener { done(null) }
    }

    fun send(id: String, command: Command, failed: () -> Unit = {}) {
        phoneNode { node ->
            if (node == null) return@phoneNode failed()
            val payload = Json.write(commandMap(id, command, System.currentTimeMillis()))
                .toByteArray(Charsets.UTF_8)
            Wearable.getMessageClient(app).sendMessage(node, Protocol.COMMAND, payload)
                .addOnFailureListener { failed() }
        }
    }

    /** Push an event. Each event is its own item, keyed by its id, so a burst of
     *  them queues instead of overwriting. */
    fun putEvent(event: WatchEvent, done: (Boolean) -> Unit) {
        val request = PutDataMapRequest.create(Protocol.EVENT + event.id)
        request.dataMap.putString(Protocol.JSON, Json.write(event.toMap()))
        data.putDataItem(request.asPutDataRequest().setUrgent()).addOnCompleteListener { done(it.isSuccessful) }
    }

    /** Offer every finished recording to the phones. */
    fun sendRecordings() {
        // Unfinished recordings are left until a later call finds them done.
        WatchRecorder.store(app).list().filter { it.done }.forEach { sendRecording(it) }
    }

    /** Push one recording. The asset is streamed from disk, never loaded whole. */
    fun sendRecording(meta: RecordingMeta) {
        val audio = WatchRecorder.store(app).audio(meta.id)
        // With no audio file the recording is skipped, and so is it on later refreshes.
        if (!audio.isFile) return
        val descriptor = try {
            ParcelFileDescriptor.open(audio, ParcelFileDescriptor.MODE_READ_ONLY)
        } catch (error: IOException) {
            Log.w(TAG, "cannot read ${meta.id}", error)
            return
        }

        val request = PutDataMapRequest.create(Protocol.RECORDING + meta.id)
        val info = recordingMap(
            id = meta.id,
            startedAt = meta.startedAt,
            durationMs = meta.durationMs(System.currentTimeMillis()),
            mode = Mode.of(meta.extra[MODE]),
            ownerId = meta.extra[OWNER]?.takeIf { it.isNotEmpty() },
        )
        request.dataMap.putString(Protocol.JSON, Json.write(info))
        request.dataMap.putAsset(Protocol.AUDIO, Asset.createFromFd(descriptor))
        // A fresh timestamp makes each push differ, so resending an unchanged recording still
        // counts as a new data change.
        request.dataMap.putLong("sentAt", System.currentTimeMillis())

        data.putDataItem(request.asPutDataRequest().setUrgent())
            .addOnFailureListener { Log.w(TAG, "cannot send ${meta.id}", it) }
            // Close the descriptor once the put has completed.
            .addOnCompleteListener { runCatching { descriptor.close() } }
    }

    /** The phone has taken this recording: delete it locally and drop its
     *  recording and ack items. */
    fun confirmed(id: String) {
        // Ack ids come from paths the phone wrote; one that fails the check deletes nothing.
        if (!RecordingMeta.validId(id)) return
        WatchRecorder.store(app).delete(id)
        remove(Protocol.RECORDING + id)
        remove(Protocol.ACK + id)
    }

    private fun remove(path: String) {
        // Authority "*" with a literal filter removes the item at this exact path whatever node
        // put it, so the phone's ack items go too.
        data.deleteDataItems(Uri.Builder().scheme("wear").authority("*").path(path).build(), DataClient.FILTER_LITERAL)
    }

    /** Ask for a fresh snapshot, and collect whatever the phones left behind. */
    fun refresh() {
        data.dataItems.addOnSuccessListener { items ->
            val states = ArrayList<String>()
            val acks = ArrayList<String>()
            try {
                for (item in items) {
                    // Items without a path are skipped.
                    when (val path = item.uri.path ?: continue) {
                        Protocol.STATE -> json(DataMapItem.fromDataItem(item).dataMap)?.let(states::add)
                        else -> if (path.startsWith(Protocol.ACK)) acks.add(path.removePrefix(Protocol.ACK))
                    }
                }
            } finally {
                // Release before leaving the listener: items are invalid after the buffer is
                // released, so only their strings and ids are kept.
                items.release()
            }
            // Deleting files, re-sending recordings and notifying listeners run off the listener's
            // thread, on a fresh thread per refresh.
            Thread {
                states.forEach { Incoming.state(app, it) }
                acks.forEach(::confirmed)
                sendRecordings()
                Bus.emit { it.onChange() }
            }.start()
        }
        // Ask the phone for a fresh state snapshot.
        send("sync", Command.SYNC)
    }

    companion object {
        private const val TAG = "GarvanexLink"
        const val OWNER = "owner"
        const val MODE = "mode"

        fun json(map: DataMap): String? = map.getString(Protocol.JSON)
    }
}
