package com.zalsavik.android.core.calls

import com.zalsavik.android.core.addressbook.AddressBookStore
import com.zalsavik.android.core.chat.ChatSession
import com.zalsavik.android.core.chat.ChatState
import com.zalsavik.android.core.voice.VoiceSession
import com.zalsavik.android.core.voice.VoiceState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch

/**
 * Bridges the live chat/voice session lifecycles to the call log. Chat sessions log the
 * resolved peer; voice sessions derive an outcome on hang-up: answered (with duration)
 * when connected, declined / missed / cancelled (caller hung up before they answered)
 * otherwise.
 *
 * Each `watch…` spawns a watcher that completes when the session resolves or ends.
 */
object CallLogger {

    /** States that mean "the session/scan is live". */
    private val CHAT_ACTIVE = setOf(ChatState.LOADING, ChatState.WAITING, ChatState.CHATTING)

    /** Watch a scanned chat session; log the peer once the session resolves. */
    fun watchChat(scope: CoroutineScope, session: ChatSession, entryId: String) {
        scope.launch {
            // Race the resolved peerCode against the terminal state: a chat that ends
            // without ever pairing (peerCode stays null) must not leak — `first {}`
            // would otherwise never return.
            val peer = merge(
                session.peerCode.filterNotNull(),
                session.state.filter { it !in CHAT_ACTIVE }.map { null as String? },
            ).first() ?: return@launch
            CallLogStore.setPeerCode(entryId, peer, AddressBookStore.labelFor(peer))
        }
    }

    /** Watch an outgoing-voice session; finalize the entry when it ends. */
    fun watchVoice(scope: CoroutineScope, session: VoiceSession, entryId: String) {
        scope.launch {
            var connectedAt: Double? = null
            // takeWhile stops before the ENDED emission, so the loop never sees it; the end reason
            // is read from view.value afterwards.
            session.view.takeWhile { it.state != VoiceState.ENDED }.collect { v ->
                v.peerCode?.let {
                    CallLogStore.setPeerCode(entryId, it, AddressBookStore.labelFor(it))
                }
                // The null check records the first CONNECTED only, so "answered" is written once
                // and the duration counts from that moment.
                if (v.state == VoiceState.CONNECTED && connectedAt == null) {
                    connectedAt = nowSeconds()
                    // Answered — persist the outcome as soon as the call connects.
                    CallLogStore.finish(entryId, CALL_STATUS_ANSWERED, null)
                }
            }
            // A missing end reason becomes empty, which matches nothing and falls through to
            // "cancelled".
            val reason = (session.view.value.endReason ?: "").lowercase()
            // Null when never connected; toInt truncates, so connecting at 100.0 and ending at
            // 142.7 gives 42.
            val duration = connectedAt?.let { (nowSeconds() - it).toInt() }
            // Having connected outranks any end reason.
            val outcome = when {
                connectedAt != null -> CALL_STATUS_ANSWERED
                "declin" in reason -> CALL_STATUS_DECLINED
                "unavailable" in reason || "host" in reason -> CALL_STATUS_MISSED
                else -> CALL_STATUS_CANCELLED
            }
            // For answered calls this second write adds the duration.
            CallLogStore.finish(entryId, status = outcome, durationSeconds = duration)
        }
    }

    /** Current epoch seconds. */
    private fun nowSeconds(): Double = System.currentTimeMillis() / 1000.0
}
