package com.obtalor.warboardnative

import android.util.Log
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources

/**
 * Opens and maintains a live SSE connection to the server and publishes the parsed events.
 */
object RealtimeStream {

    sealed class StreamEvent {
        data class RetalRequest(val playerName: String, val targetName: String, val targetId: String) : StreamEvent()
        data class AssistRequest(val playerName: String, val targetName: String, val targetId: String) : StreamEvent()
        data class Shout(val message: String, val type: String, val senderName: String? = null) : StreamEvent()
        data class ChatMessage(
            val id: String, val ts: Long, val playerId: String, val playerName: String,
            val factionPosition: String, val text: String
        ) : StreamEvent()
        data class ChatDeleted(val msgId: String) : StreamEvent()
    }

    private val http = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS) // SSE streams indefinitely — disable read timeout
        .build()

    private val factory = EventSources.createFactory(http)
    private val json = Json {}

    private var currentSource: EventSource? = null
    private var currentWarId: String? = null

    /**
     * tryEmit never suspends here: with 32 extra slots and DROP_OLDEST, a slow collector loses the
     * oldest events, not the newest.
     */
    private val _events = MutableSharedFlow<StreamEvent>(extraBufferCapacity = 32, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val events: SharedFlow<StreamEvent> = _events.asSharedFlow()

    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected.asStateFlow()

    /**
     * Opens (or reuses) an SSE connection to the server for the given warId.
     * Safe to call repeatedly — will only reconnect if warId changed or not yet connected.
     */
    @Synchronized
    fun connect(baseUrl: String, jwt: String, warId: String) {
        // A failed or closed stream has a null currentSource, so calling again with the same warId
        // reconnects.
        if (currentWarId == warId && currentSource != null) return // already connected
        // Cancels any stream for a different war first, so only one EventSource is ever held.
        disconnect()
        currentWarId = warId

        // Both values are form-encoded so characters such as '&' or '=' in the token or warId
        // cannot break the query string. A trailing slash on baseUrl is dropped to avoid "//api".
        val url = baseUrl.trimEnd('/') +
                "/api/stream?warId=${URLEncoder.encode(warId, "UTF-8")}&token=${URLEncoder.encode(jwt, "UTF-8")}"

        val request = Request.Builder()
            .url(url)
            .header("Accept", "text/event-stream")
            .build()

        currentSource = factory.newEventSource(request, listener)
    }

    @Synchronized
    fun disconnect() {
        // cancel() makes OkHttp call onFailure later, on its own thread, for the old stream, so the
        // fields are reset here at once.
        currentSource?.cancel()
        currentSource = null
        currentWarId = null
        _connected.value = false
    }

    private fun parseHelpRequest(obj: JsonObject, retal: Boolean): StreamEvent {
        val playerName = obj["playerName"]?.jsonPrimitive?.contentOrNull ?: "Someone"
        val targetName = obj["targetName"]?.jsonPrimitive?.contentOrNull ?: "?"
        // An empty targetId means the payload named no target.
        val targetId = obj["targetId"]?.jsonPrimitive?.contentOrNull ?: ""
        return if (retal) {
            StreamEvent.RetalRequest(playerName, targetName, targetId)
        } else {
            StreamEvent.AssistRequest(playerName, targetName, targetId)
        }
    }

    private val listener = object : EventSourceListener() {
        override fun onOpen(eventSource: EventSource, response: Response) {
            // These callbacks run on OkHttp's threads; StateFlow writes are thread-safe.
            _connected.value = true
        }

        override fun onClosed(eventSource: EventSource) {
            _connected.value = false
            // Like a failure, a normal close lets the next connect() with the same warId reopen.
            synchronized(this@RealtimeStream) { if (currentSource === eventSource) currentSource = null }
        }

        override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
            // A payload that is not valid JSON, or is JSON but not an object, is skipped silently.
            val obj = runCatching { json.parseToJsonElement(data).jsonObject }.getOrNull() ?: return
            // The event kind comes from the payload's "type" field, not the SSE event name
            when (obj["type"]?.jsonPrimitive?.contentOrNull) {
                "retal_request" -> _events.tryEmit(parseHelpRequest(obj, true))
                "assist_request" -> _events.tryEmit(parseHelpRequest(obj, false))
                "global_toast" -> {
                    // A toast without a message is dropped rather than shown empty.
                    val message = obj["message"]?.jsonPrimitive?.contentOrNull ?: return
                    _events.tryEmit(
                        StreamEvent.Shout(
                            message = message,
                            type = obj["type"]?.jsonPrimitive?.contentOrNull ?: "info",
                            senderName = obj["senderName"]?.jsonPrimitive?.contentOrNull
                        )
                    )
                }
                "chat_message" -> {
                    // A chat message is emitted only when both id and text are present; the other
                    // fields fall back to defaults, with a missing or non-numeric ts becoming 0.
                    val chatId = obj["id"]?.jsonPrimitive?.contentOrNull ?: return
                    val text = obj["text"]?.jsonPrimitive?.contentOrNull ?: return
                    _events.tryEmit(
                        StreamEvent.ChatMessage(
                            id = chatId,
                            ts = obj["ts"]?.jsonPrimitive?.longOrNull ?: 0L,
                            playerId = obj["playerId"]?.jsonPrimitive?.contentOrNull ?: "",
                            playerName = obj["playerName"]?.jsonPrimitive?.contentOrNull ?: "?",
                            factionPosition = obj["factionPosition"]?.jsonPrimitive?.contentOrNull ?: "",
                            text = text
                        )
                    )
                }
                "chat_deleted" -> {
                    // A delete with no msgId cannot match any message, so it is ignored.
                    val msgId = obj["msgId"]?.jsonPrimitive?.contentOrNull ?: return
                    _events.tryEmit(StreamEvent.ChatDeleted(msgId))
                }
            }
        }

        override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
            Log.w("RealtimeStream", "SSE failed: ${t?.message ?: response?.code}")
            _connected.value = false
            // Clearing the source lets the next connect() with the same warId open a new stream;
            // currentWarId stays set, so the early return in connect() does not fire. A replaced
            // stream's late failure leaves the stream that connect() opened since alone.
            synchronized(this@RealtimeStream) { if (currentSource === eventSource) currentSource = null }
        }
    }
}
