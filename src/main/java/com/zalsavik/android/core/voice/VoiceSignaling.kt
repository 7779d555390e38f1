/*
 * Runs one signaling WebSocket for a voice link and shares the `open` flag across OkHttp's
 * listener thread, the heartbeat timer thread and callers. `open` turns true only after the auth
 * frame is queued and turns false on close or failure. While `open` is false, `send()` drops every
 * frame, pings included. Both a normal close and a failure end in `onClosed`.
 */
package com.zalsavik.android.core.voice

import com.zalsavik.android.core.AppConfig
import java.util.Timer
import java.util.TimerTask
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * WebSocket signaling client for a voice link. On open it authenticates with the ticket
 * (voice.ws.auth), then relays typed frames with an increasing `seq` and sends voice.ping every 20 s.
 * Incoming frames other than voice.pong are handed to [onFrame].
 */
class VoiceSignaling(
    private val linkId: String,
    private val role: String,
    private val ticket: String,
    private val onOpen: () -> Unit,
    private val onFrame: (type: String, payload: JsonElement?) -> Unit,
    private val onClosed: (code: Int, reason: String) -> Unit,
) {
    private val client = OkHttpClient.Builder().build()
    private val json = Json { ignoreUnknownKeys = true }
    private var webSocket: WebSocket? = null
    /**
     * Counter for outgoing frames. It is shared by callers and the heartbeat thread, so it is only
     * advanced inside the synchronized `send()`.
     */
    private var seq = 0
    private var heartbeat: Timer? = null
    @Volatile private var open = false

    fun connect() {
        val wsUrl = AppConfig.apiBase.replaceFirst("http", "ws") + "/ws/voice"
        val request = Request.Builder().url(wsUrl).build()
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, response: Response) {
                // Authenticate the connection with the ticket before anything else is sent.
                val auth = buildJsonObject {
                    put("v", 1)
                    put("type", "voice.ws.auth")
                    put("voiceLinkId", linkId)
                    put("role", role)
                    put("ticket", ticket)
                }
                ws.send(auth.toString())
                // Setting `open` after queueing the auth frame makes any frame from `send()`
                // follow authentication on the socket.
                open = true
                startHeartbeat()
                this@VoiceSignaling.onOpen()
            }

            override fun onMessage(ws: WebSocket, text: String) {
                // Frames that are not JSON, are not an object or lack a `type` are dropped without
                // notice.
                val obj = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
                val type = obj["type"]?.jsonPrimitive?.content ?: return
                if (type == "voice.pong") return // heartbeat replies are not forwarded
                this@VoiceSignaling.onFrame(type, obj["payload"])
            }

            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                stopHeartbeat()
                open = false
                this@VoiceSignaling.onClosed(code, reason)
            }

            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                stopHeartbeat()
                open = false
                // A failure reaches the same callback as a close, with code -1 and the throwable's
                // message, or "failure" when that is null.
                this@VoiceSignaling.onClosed(-1, t.message ?: "failure")
            }
        })
    }

    /** Send a typed frame; ignored while the socket is not open. */
    @Synchronized
    fun send(type: String, payload: JsonElement? = null) {
        if (!open) return
        val obj = buildJsonObject {
            put("v", 1)
            put("type", type)
            put("voiceLinkId", linkId)
            put("role", role)
            // Pre-increment means the first frame sent carries 1, and pings take numbers too.
            put("seq", ++seq)
            if (payload != null) put("payload", payload)
        }
        webSocket?.send(obj.toString())
    }

    val isOpen: Boolean get() = open

    private fun startHeartbeat() {
        // Cancels any earlier timer so that another open does not leave two timers pinging.
        stopHeartbeat()
        val t = Timer()
        t.schedule(object : TimerTask() {
            override fun run() { send("voice.ping") }
        }, 20_000L, 20_000L)
        heartbeat = t
    }

    private fun stopHeartbeat() { heartbeat?.cancel(); heartbeat = null }

    fun close() {
        // `open` is cleared first, so sends from the timer or callers during shutdown are ignored.
        open = false
        stopHeartbeat()
        runCatching { webSocket?.close(1000, "bye") }
        webSocket = null
    }
}
