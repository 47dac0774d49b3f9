/*
 * Wraps an OkHttp WebSocket for one game room, turning incoming JSON text frames into
 * RoomSocketEvent values and sending location updates. connect() opens a socket for each
 * collection and routes every message by its "type" field to one of the Server* types before
 * emitting an event. Frames that fail to parse are logged and dropped, and the flow keeps running.
 * The ws field is the state shared by connect(), sendLocation() and close(), so the flow must be
 * collected before locations can be sent.
 */
package com.dorbevia.tracker.data.remote

import android.util.Log
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * 房间 WebSocket 客户端：实时收发定位与对局事件。
 */
class RoomSocketClient(
    private val client: OkHttpClient,
    private val url: String,
    private val json: Json,
) {
    /**
     * Holds the socket from the most recent connect() collection; a second collection replaces it,
     * so sendLocation() and close() only reach the newest socket.
     */
    private var ws: WebSocket? = null

    /**
     * The flow is cold: nothing connects until it is collected, and each collector gets its own
     * request and socket.
     */
    fun connect(): Flow<RoomSocketEvent> = callbackFlow {
        val request = Request.Builder().url(url).build()
        Log.d(TAG, "connecting ws: $url")

        val listener = object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                Log.d(TAG, "ws opened: $url")
                // trySend never suspends, so OkHttp's callback thread is not blocked; if the
                // channel buffer is full or already closed, the event is dropped.
                trySend(RoomSocketEvent.Opened)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Any exception from parsing or decoding, including a missing field in a known
                // message type, is caught here so that one bad frame does not close the flow.
                runCatching {
                    Log.d(TAG, "ws message: $text")
                    val element = json.parseToJsonElement(text)
                    val type = element.jsonObject["type"]?.jsonPrimitive?.content
                    when (type) {
                        // Messages without a type, or typed "state", are treated as a state snapshot
                        // when they carry both "room" and "members".
                        "state", null -> {
                            if (element.jsonObject.containsKey("room") &&
                                element.jsonObject.containsKey("members")
                            ) {
                                val msg = json.decodeFromJsonElement<ServerState>(element)
                                trySend(RoomSocketEvent.State(msg.room, msg.members))
                            } else {
                                Log.w(TAG, "ws unknown message: $text")
                            }
                        }
                        "game_over" -> {
                            val msg = json.decodeFromJsonElement<ServerGameOver>(element)
                            trySend(RoomSocketEvent.GameOver(msg.ranking, msg.reason))
                        }
                        "scores" -> {
                            val msg = json.decodeFromJsonElement<ServerScores>(element)
                            trySend(RoomSocketEvent.Scores(msg.scores))
                        }
                        "prey_claimed" -> {
                            // A claim reuses the Scores event, so collectors see it only as a
                            // score update carrying the new scores list.
                            val msg = json.decodeFromJsonElement<ServerPreyClaimed>(element)
                            trySend(RoomSocketEvent.Scores(msg.scores))
                        }
                        "prey" -> {
                            val msg = json.decodeFromJsonElement<ServerPrey>(element)
                            trySend(RoomSocketEvent.Prey(msg.points))
                        }
                        "kicked" -> {
                            val msg = json.decodeFromJsonElement<ServerKicked>(element)
                            trySend(RoomSocketEvent.Kicked(msg.memberId))
                        }
                        "started" -> trySend(RoomSocketEvent.Started)
                        "stopped" -> trySend(RoomSocketEvent.Stopped)
                        else -> Log.w(TAG, "ws unknown type: $text")
                    }
                }.onFailure {
                    Log.e(TAG, "ws parse failed: $text", it)
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.e(TAG, "ws failure: $url", t)
                // The Failure event is queued before the channel is closed with t, so a collector
                // receives it and then the flow completes with t as its error.
                trySend(RoomSocketEvent.Failure(t))
                channel.close(t)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Log.d(TAG, "ws closed: $code / $reason / $url")
                trySend(RoomSocketEvent.Closed)
                // Closing without a cause ends collection normally right after the Closed event.
                channel.close()
            }
        }

        val socket = client.newWebSocket(request, listener)
        ws = socket
        // Closing the collector cancels the flow, which closes this flow's own socket with normal
        // closure code 1000. Otherwise the flow stays open until onClosed or onFailure closes the
        // channel.
        awaitClose { socket.close(1000, null) }
    }

    /**
     * If connect() has not been collected yet or close() has already run, ws is null and the
     * location is silently not sent.
     */
    fun sendLocation(lat: Double, lon: Double, mock: Boolean = false) {
        val payload = json.encodeToString(
            ClientLocation.serializer(),
            ClientLocation("location", lat, lon, mock),
        )
        ws?.send(payload)
    }

    fun close() {
        // 1000 is the normal-closure code; the connected flow ends when onClosed reports the
        // closure, and clearing ws stops further sends.
        ws?.close(1000, null)
        ws = null
    }

    companion object {
        private const val TAG = "RoomSocketClient"
    }
}
