/*
 * Runs one live chat by pairing a polling relay loop with an end-to-end encryption engine. start
 * calls engine.publish, then creates or joins the session through ApiClient and picks the first
 * ChatState; after that it launches the poll loop and, for a host still waiting, a countdown. Each
 * poll ticks the engine, asks pollNew whether there is anything past the cursor, and passes the
 * fetched events to applyEvents, which updates messages, ticks, typing and state. Every shown
 * message is also written to ChatHistoryStore under conversationKey, which setPeerCode can move to
 * the peer's code. The stopped flag and pollJob are shared by the poll loop, the host countdown,
 * peer-left handling and disconnect.
 */
package com.zalsavik.android.core.chat

import com.zalsavik.android.core.Token
import com.zalsavik.android.core.appScope
import com.zalsavik.android.core.e2ee.ApiE2eeTransport
import com.zalsavik.android.core.e2ee.Decrypted
import com.zalsavik.android.core.e2ee.E2eeConversation
import com.zalsavik.android.core.e2ee.E2eeStore
import com.zalsavik.android.core.net.ApiClient
import com.zalsavik.android.core.net.ApiError
import com.zalsavik.android.core.net.RelayEvent
import java.net.HttpURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * A live 1:1 chat: HTTP polling relay + the end-to-end encryption engine
 * ([E2eeConversation]).
 *
 * The host creates the session, then waits for a guest (up to [HOST_WAIT_MS],
 * then `WAIT_TIMEOUT` + server-side close). The guest joins by token.
 */
class ChatSession(
    val token: String,
    val role: String, // "host" | "guest"
    conversationKey: String,
    private val store: E2eeStore,
    private val scope: CoroutineScope,
    private val localCode: String? = null,
) {
    private val relayRole = role
    private val engine = E2eeConversation(token, role, store, ApiE2eeTransport(token, role), localCode)
    private var pollJob: Job? = null
    /**
     * Passed to pollNew and fetchEvents and replaced by the cursor fetchEvents returns, so each
     * fetch carries on after the last batch; 0 means the first fetch reads from the start.
     */
    private var cursor = 0
    /**
     * Setting this ends both the poll loop and the host countdown at their next loop check.
     */
    private var stopped = false

    // History is keyed by the peer's code once it is known (see setPeerCode),
    // and by the initial key before that.
    private var _conversationKey = conversationKey
    val conversationKey: String get() = _conversationKey

    private val _state = MutableStateFlow(ChatState.LOADING)
    val state: StateFlow<ChatState> = _state
    /**
     * loadHistory reads _conversationKey, so that field must be declared above this one for
     * construction to work.
     */
    private val _messages = MutableStateFlow(loadHistory())
    val messages: StateFlow<List<ChatMessage>> = _messages
    private val _peerTyping = MutableStateFlow(false)
    val peerTyping: StateFlow<Boolean> = _peerTyping
    private val _waitRemainingMs = MutableStateFlow(0L)
    val waitRemainingMs: StateFlow<Long> = _waitRemainingMs
    private val _expiresAt = MutableStateFlow(0L)
    val expiresAt: StateFlow<Long> = _expiresAt
    private var lastActivity = System.currentTimeMillis()

    private val _peerCode = MutableStateFlow<String?>(null)
    val peerCode: StateFlow<String?> = _peerCode

    /** True once the engine reports an established session. */
    private val _encrypted = MutableStateFlow(false)
    val encrypted: StateFlow<Boolean> = _encrypted

    /**
     * These read the engine's latest diagnostics each time they are accessed and are not cached.
     */
    val engineError: String? get() = engine.lastDecryptError
    val engineTick: String? get() = engine.lastTick
    val publishError: String? get() = engine.lastPublishError
    var lastSendError: String? = null
        private set

    private fun loadHistory(): List<ChatMessage> =
        ChatHistoryStore.messages(_conversationKey).map {
            // Stored timestamps are in seconds and shown ones in milliseconds, so 1.5 becomes
            // 1500; addMessage converts back by dividing by 1000.0.
            ChatMessage(it.id, it.direction, it.text, (it.ts * 1000).toLong(), it.tick, it.serverId)
        }

    private fun reloadHistory() { _messages.value = loadHistory() }

    /**
     * Learn the peer's code and (re)key the conversation on it. If it differs
     * from the key in use, migrate stored history to the new key and reload.
     */
    fun setPeerCode(code: String) {
        // The code is normalised before any check, so " ab12 " and "AB12" give the same key.
        val newKey = code.trim().uppercase()
        if (!Token.isValid(newKey)) return
        // localCode gets the same normalisation, and a null localCode never matches.
        if (newKey == localCode?.trim()?.uppercase()) return // never key on our own code
        // peerCode is published even when the key does not change.
        _peerCode.value = newKey
        if (newKey == _conversationKey) return
        val old = _conversationKey
        _conversationKey = newKey
        // History is migrated before reloadHistory runs, so the reload reads the moved messages
        // under the new key.
        ChatHistoryStore.migrate(old, newKey)
        reloadHistory()
    }

    /** Host: create the session then wait; guest: join. */
    suspend fun start() {
        stopped = false
        // This call sits outside the try, so anything it throws leaves start without being mapped
        // to a ChatState.
        engine.publish()
        try {
            if (role == "host") {
                val created = ApiClient.createSession(token)
                // The server's expiry is in seconds; multiplying by 1000 gives the millisecond
                // value the flow holds.
                _expiresAt.value = (created.expiresAt * 1000).toLong()
                if (created.peerConnected) enterChatting() else enterWaiting()
            } else {
                val joined = ApiClient.joinSession(token, store.localRegistrationId)
                _expiresAt.value = (joined.expiresAt * 1000).toLong()
                if (joined.hostPresent) enterChatting() else enterWaiting()
            }
        } catch (e: ApiError) {
            // 410 and 403 map to EXPIRED, 404 to NOT_FOUND and 409 to ROOM_FULL, and any other
            // status maps to DISCONNECTED. start returns without polling, and exceptions that are
            // not ApiError are not caught here.
            _state.value = when (e.status) {
                HttpURLConnection.HTTP_GONE, HttpURLConnection.HTTP_FORBIDDEN -> ChatState.EXPIRED
                HttpURLConnection.HTTP_NOT_FOUND -> ChatState.NOT_FOUND
                HttpURLConnection.HTTP_CONFLICT -> ChatState.ROOM_FULL
                else -> ChatState.DISCONNECTED
            }
            return
        }
        startPolling()
        // Only a host that is still WAITING gets the countdown; a guest waits with no deadline.
        if (_state.value == ChatState.WAITING && role == "host") startHostWait()
    }

    private fun enterWaiting() { _state.value = ChatState.WAITING }
    private fun enterChatting() { _state.value = ChatState.CHATTING; touch() }

    private fun startPolling() {
        // Cancelling any earlier loop stops a second call from running two loops that share
        // cursor.
        pollJob?.cancel()
        pollJob = scope.launch {
            while (!stopped) {
                try {
                    engine.tick()
                    _encrypted.value = engine.hasSession()
                    val rev = ApiClient.pollNew(token, relayRole, cursor)
                    // A null or zero revision means there is nothing new, so the loop skips
                    // fetchEvents for this round.
                    if (rev != null && rev > 0) {
                        val r = ApiClient.fetchEvents(token, relayRole, cursor)
                        cursor = r.cursor
                        applyEvents(r.events)
                    }
                } catch (e: ApiError) {
                    // Only these statuses end the loop. Any other ApiError, like any other
                    // exception, falls through to the delay and the loop tries again.
                    if (e.status == HttpURLConnection.HTTP_GONE || e.status == HttpURLConnection.HTTP_FORBIDDEN) { _state.value = ChatState.EXPIRED; return@launch }
                    if (e.status == HttpURLConnection.HTTP_NOT_FOUND) { _state.value = ChatState.NOT_FOUND; return@launch }
                } catch (_: Exception) { // transient network error; keep polling
                }
                // The fixed 3-second gap also applies after an error, so failures are retried at
                // the normal poll rate.
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    private suspend fun applyEvents(events: List<RelayEvent>) {
        for (ev in events) {
            when (ev.kind) {
                "msg" -> {
                    // A msg event with no body is skipped.
                    val body = ev.body ?: continue
                    when (val d = engine.decrypt(body)) {
                        is Decrypted.Text -> {
                            addMessage(ChatMessage(direction = "in", text = d.text, serverId = ev.id))
                            // A failed read ack is ignored, so the rest of the batch still gets
                            // processed.
                            try { ApiClient.postReadAck(token, relayRole, ev.id) } catch (_: Throwable) {}
                            touch()
                        }
                        is Decrypted.Media -> {
                            // surface an inert placeholder bubble
                            addMessage(ChatMessage(direction = "in", text = "", serverId = ev.id))
                            try { ApiClient.postReadAck(token, relayRole, ev.id) } catch (_: Throwable) {}
                            touch()
                        }
                        Decrypted.Duplicate -> { /* already shown */ }
                        is Decrypted.Undecryptable ->
                            addMessage(ChatMessage(direction = "in", text = "Message could not be decrypted", serverId = ev.id))
                        is Decrypted.Sync ->
                            d.code?.let { setPeerCode(it) } // re-key the chat on the peer's code
                    }
                }
                "ack" -> {
                    val id = ev.ref ?: continue
                    // Any status other than "read", including null, is treated as delivered.
                    val tick = if (ev.status == "read") "read" else "delivered"
                    // The ack is matched by serverId, both in memory and in the store.
                    _messages.value = _messages.value.map { if (it.serverId == id) it.copy(tick = tick) else it }
                    ChatHistoryStore.updateTick(_conversationKey, id, tick)
                }
                "typing" -> _peerTyping.value = ev.typing == true
                "sys" -> {
                    if (ev.status == "joined") {
                        // This is the only thing that moves WAITING to CHATTING; the host
                        // countdown then sees the change and exits without closing the session.
                        if (_state.value == ChatState.WAITING) enterChatting()
                    } else { // peer left
                        // Unlike disconnect, this path sends no close request to the server.
                        stopped = true; pollJob?.cancel()
                        _state.value = ChatState.PEER_LEFT
                    }
                }
            }
        }
    }

    /** Encrypt + POST + append the sent message. */
    suspend fun send(text: String) {
        // Runs of whitespace collapse to one space, so "hi \n  there " is sent as "hi there".
        val t = text.replace(Regex("\\s+"), " ").trim()
        if (t.isEmpty() || _state.value != ChatState.CHATTING) { lastSendError = "state=${_state.value}"; return }
        val msgId: Int
        try {
            val envelope = engine.encryptText(t)
            // The inner catch tags post failures apart from encryption failures, and the message
            // is shown only after the server returns its id.
            try { msgId = ApiClient.postEnvelope(token, relayRole, envelope) }
            catch (e: Exception) { lastSendError = "post: ${e.javaClass.simpleName}: ${e.message}"; return }
        } catch (e: Exception) {
            lastSendError = "encrypt: ${e.javaClass.simpleName}: ${e.message}"; return
        }
        // The server id is kept so that later ack events can update this message's tick.
        addMessage(ChatMessage(direction = "out", text = t, tick = "sent", serverId = msgId))
        touch()
    }

    suspend fun setTyping(typing: Boolean) {
        if (_state.value != ChatState.CHATTING) return
        try { ApiClient.postTyping(token, relayRole, typing) } catch (_: Throwable) {}
    }

    private var closeSent = false

    /** Stops polling, closes the session once and marks the chat disconnected. */
    fun disconnect() {
        stopped = true
        pollJob?.cancel()
        // Repeated calls send the close request only once, but they still stop polling and set
        // DISCONNECTED.
        if (!closeSent) {
            closeSent = true
            // Sent on the app-wide scope rather than the session's scope.
            appScope.launch {
                try { ApiClient.closeSession(token, relayRole) } catch (_: Throwable) {}
            }
        }
        // This is set whatever the state was before, so it also replaces EXPIRED or PEER_LEFT.
        _state.value = ChatState.DISCONNECTED
    }

    private fun startHostWait() {
        scope.launch {
            // HOST_WAIT_MS is 600,000 ms, so the host waits at most ten minutes.
            val deadline = System.currentTimeMillis() + HOST_WAIT_MS
            while (!stopped && _state.value == ChatState.WAITING && System.currentTimeMillis() < deadline) {
                // The remaining time is refreshed every 500 ms and never goes below zero.
                _waitRemainingMs.value = (deadline - System.currentTimeMillis()).coerceAtLeast(0)
                delay(500)
            }
            // The countdown exits quietly if the chat was stopped or the state moved away from
            // WAITING in the meantime.
            if (stopped || _state.value != ChatState.WAITING) return@launch
            stopped = true
            pollJob?.cancel()
            // closeSent is not set on this path, so a later disconnect sends a second close.
            try { ApiClient.closeSession(token, "host") } catch (_: Throwable) {}
            _state.value = ChatState.WAIT_TIMEOUT
        }
    }

    private fun addMessage(m: ChatMessage) {
        // The message goes to both the flow and the store, under whatever key is current at that
        // moment.
        _messages.value = _messages.value + m
        ChatHistoryStore.append(
            _conversationKey,
            StoredMessage(m.id, m.direction, m.text, m.timestamp / 1000.0, m.tick, m.serverId),
        )
    }

    private fun touch() { lastActivity = System.currentTimeMillis() }

    private companion object {
        const val POLL_INTERVAL_MS = 3_000L
        const val HOST_WAIT_MS = 10 * 60 * 1000L
    }
}
