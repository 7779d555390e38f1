package com.zalsavik.android.core.chat

import android.content.Context
import com.zalsavik.android.core.calls.CallLogStore
import com.zalsavik.android.core.storage.SecureStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Local chat history.
 *
 * Persists messages per conversation under the `chat.` keyspace in its own
 * [SecureStore] instance.
 */
object ChatHistoryStore {
    /**
     * Unknown JSON fields are ignored when decoding, so extra stored fields do not fail a decode.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Null until ensure runs; until then, changes only update the in-memory flow.
     */
    private var store: SecureStore? = null

    private val _conversations = MutableStateFlow<List<StoredConversation>>(emptyList())
    /** All persisted conversations, newest first. */
    val conversations: StateFlow<List<StoredConversation>> = _conversations

    /** Load from disk on first launch. Idempotent. */
    fun ensure(context: Context) {
        if (store != null) return
        val s = SecureStore(context.applicationContext, "zalsavik_chathistory")
        // Assigned before loading so any later ensure call returns early.
        store = s
        // Entries that fail to decode are dropped here, and pruneNow then deletes their keys from
        // storage.
        val loaded = s.all()
            .filterKeys { it.startsWith(KEY_PREFIX) }
            .values
            .mapNotNull { runCatching { json.decodeFromString<StoredConversation>(it) }.getOrNull() }
        _conversations.value = loaded
        // Sorts newest first, applies retention and rewrites storage with whatever survives.
        pruneNow()
    }

    fun messages(code: String): List<StoredMessage> =
        _conversations.value.firstOrNull { it.code == code }?.messages.orEmpty()

    fun hasMessages(code: String): Boolean = messages(code).isNotEmpty()

    fun append(code: String, message: StoredMessage) {
        val list = _conversations.value
        val idx = list.indexOfFirst { it.code == code }
        val next = if (idx >= 0) {
            val existing = list[idx]
            list.toMutableList().also { m ->
                m[idx] = existing.copy(
                    messages = existing.messages + message,
                    updatedAt = message.ts,
                )
            }
        } else {
            // A new conversation goes at the end; pruneNow below re-sorts by updatedAt.
            list + StoredConversation(code = code, updatedAt = message.ts, messages = listOf(message))
        }
        _conversations.value = next
        // This is also the write to storage; a message already older than the cutoff is dropped at
        // once.
        pruneNow()
    }

    /** Re-key a conversation under another code, merging into any conversation already there. */
    fun migrate(from: String, to: String) {
        if (from == to) return
        val list = _conversations.value
        val old = list.firstOrNull { it.code == from } ?: return
        // An empty source leaves both codes untouched.
        if (old.messages.isEmpty()) return
        val dest = list.firstOrNull { it.code == to }
        val merged = if (dest == null) {
            StoredConversation(code = to, updatedAt = old.updatedAt, messages = old.messages)
        } else {
            // Messages from both conversations are interleaved by ts; duplicates are kept.
            StoredConversation(
                code = to,
                updatedAt = maxOf(dest.updatedAt, old.updatedAt),
                messages = (dest.messages + old.messages).sortedBy { it.ts },
            )
        }
        val rest = list.filter { it.code != from && it.code != to }
        // The old key leaves storage because setAndPersist removes any prefixed key not in the
        // list.
        setAndPersist((rest + merged).sortedByDescending { it.updatedAt })
    }

    /** Update a message's delivery tick by its server id. */
    fun updateTick(code: String, serverId: Int, tick: String) {
        val list = _conversations.value
        val idx = list.indexOfFirst { it.code == code }
        if (idx < 0) return
        var changed = false
        val msgs = list[idx].messages.map { msg ->
            if (msg.serverId == serverId && msg.tick != tick) {
                changed = true
                msg.copy(tick = tick)
            } else {
                msg
            }
        }
        // Nothing is written when no message matched or all of them already had this tick.
        if (!changed) return
        // updatedAt is unchanged, so the conversation order stays the same.
        val next = list.toMutableList().also { it[idx] = list[idx].copy(messages = msgs) }
        setAndPersist(next)
    }

    /** Delete a conversation and all of its messages. */
    fun delete(code: String) {
        // Only this key is removed; other conversations are not rewritten.
        store?.remove(KEY_PREFIX + code)
        _conversations.value = _conversations.value.filter { it.code != code }
    }

    /**
     * Put a previously-deleted conversation back.
     * No-op if a conversation with the same code is already present.
     */
    fun restore(conversation: StoredConversation) {
        if (_conversations.value.any { it.code == conversation.code }) return
        // Stored as given; retention is not applied until the next pruneNow.
        setAndPersist((_conversations.value + conversation).sortedByDescending { it.updatedAt })
    }

    /**
     * Epoch millis at which a conversation's last message expires under the
     * one-time retention window; null for a Permanent contact or an empty conversation.
     */
    fun deletionTime(code: String): Long? {
        // Permanent contacts follow ChatSettings.retention instead of this window.
        if (CallLogStore.isPermanent(code)) return null
        val last = messages(code).lastOrNull() ?: return null
        // ts and ONE_TIME_RETENTION are seconds; e.g. ts 1000.0 gives (1000 + 3600) * 1000 = 4,600,000 ms.
        return ((last.ts + ONE_TIME_RETENTION) * 1000).toLong()
    }

    /**
     * Drop messages older than the rolling retention window. Non-permanent chats use
     * the 1-hour window; a Permanent contact keeps a conversation per the chosen
     * [ChatSettings.retention].
     */
    fun pruneNow() {
        // Seconds as a Double, the same unit as message ts.
        val now = System.currentTimeMillis() / 1000.0
        val kept = _conversations.value
            .map { convo ->
                val cutoff = now - if (CallLogStore.isPermanent(convo.code)) {
                    ChatSettings.retention.value.toDouble()
                } else {
                    ONE_TIME_RETENTION
                }
                convo.copy(messages = convo.messages.filter { it.ts >= cutoff })
            }
            // A conversation whose messages all expired is dropped entirely rather
            // than left as an empty stub.
            .filter { it.messages.isNotEmpty() }
            .sortedByDescending { it.updatedAt }
        setAndPersist(kept)
    }

    private fun setAndPersist(list: List<StoredConversation>) {
        _conversations.value = list
        list.forEach { convo ->
            store?.put(KEY_PREFIX + convo.code, json.encodeToString(convo))
        }
        // Remove keys for conversations that have been pruned so storage stays bounded.
        val live = list.map { KEY_PREFIX + it.code }.toSet()
        // Without a store the list exists only in the flow.
        val s = store ?: return
        s.all()
            .filterKeys { it.startsWith(KEY_PREFIX) && it !in live }
            .keys
            .forEach { s.remove(it) }
    }

    private const val KEY_PREFIX = "chat."
    const val ONE_TIME_RETENTION = 3600.0 // 1 hour, seconds
}
