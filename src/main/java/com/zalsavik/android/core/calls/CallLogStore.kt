package com.zalsavik.android.core.calls

import android.content.Context
import com.zalsavik.android.core.storage.SecureStore
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Call kinds / directions / statuses. */
const val CALL_KIND_VOICE = "voice"
const val CALL_KIND_CHAT = "chat"

const val CALL_DIRECTION_OUTGOING = "outgoing"
const val CALL_DIRECTION_INCOMING = "incoming"

/**
 * An entry still in this state at the next ensure becomes cancelled.
 */
const val CALL_STATUS_STARTED = "started"
const val CALL_STATUS_ANSWERED = "answered"
const val CALL_STATUS_DECLINED = "declined"
const val CALL_STATUS_MISSED = "missed"
const val CALL_STATUS_CANCELLED = "cancelled"

/** Persistent call history, backed by SecureStore. */
object CallLogStore {

    private const val KEY = "calls.entries"
    private const val MAX_ENTRIES = 200
    private val json = Json { ignoreUnknownKeys = true }
    private var store: SecureStore? = null

    private val _entries = MutableStateFlow<List<CallEntry>>(emptyList())
    val entries: StateFlow<List<CallEntry>> = _entries

    fun ensure(context: Context) {
        // Runs once; later calls, even with another context, keep the first store.
        if (store != null) return
        val s = SecureStore(context.applicationContext, "zalsavik_calls")
        store = s
        // Missing or undecodable stored data starts an empty history instead of failing.
        val loaded = runCatching {
            s.get(KEY)?.let { json.decodeFromString<List<CallEntry>>(it) }
        }.getOrNull() ?: emptyList()
        // A call still marked in-flight at startup was never finished;
        // reclassify it as cancelled.
        val normalized = loaded.map { e ->
            if (e.status == CALL_STATUS_STARTED) e.copy(status = CALL_STATUS_CANCELLED) else e
        }
        _entries.value = normalized
        // Write back only when an entry was reclassified, so a clean load leaves storage
        // untouched.
        if (normalized != loaded) persist(normalized)
    }

    /** Prepend a call entry; returns its id so the caller can update status later. */
    fun log(
        kind: String, direction: String, code: String, label: String?,
        status: String = CALL_STATUS_STARTED, peerCode: String? = null,
        permanent: Boolean = false,
    ): String {
        // startedAt is in seconds with a fractional part, e.g. 1500 ms becomes 1.5.
        val entry = CallEntry(
            id = UUID.randomUUID().toString(), kind = kind, direction = direction,
            code = code.trim().uppercase(), label = label,
            startedAt = System.currentTimeMillis() / 1000.0, status = status,
            peerCode = peerCode?.trim()?.uppercase()?.ifEmpty { null },
            permanent = permanent,
        )
        // Newest entry goes first, so once the list holds 200 entries the last (oldest-logged) one
        // is dropped.
        persist((listOf(entry) + _entries.value).take(MAX_ENTRIES))
        return entry.id
    }

    /** Set an already-logged entry's code and peer code, and its label if given. */
    fun setPeerCode(id: String, peerCode: String, label: String?) {
        // Normalised the same way as in log, so code matches in isPermanent and deleteChat still
        // find this entry.
        val newCode = peerCode.trim().uppercase()
        persist(_entries.value.map {
            if (it.id == id) {
                it.copy(code = newCode, peerCode = newCode).let { e ->
                    if (label != null) e.copy(label = label) else e
                }
            } else it
        })
    }

    /** Whether the first logged chat entry for this code is marked permanent. */
    fun isPermanent(code: String): Boolean =
        _entries.value.firstOrNull { it.kind == CALL_KIND_CHAT && it.code == code }?.permanent ?: false

    /** Update an entry's status / duration once the call settles. */
    fun finish(id: String, status: String, durationSeconds: Int?) {
        persist(_entries.value.map {
            if (it.id == id) it.copy(status = status, durationSeconds = durationSeconds) else it
        })
    }

    fun clear(kind: String) {
        persist(_entries.value.filterNot { it.kind == kind })
    }

    /** Remove every chat entry for the given code. */
    fun deleteChat(code: String) {
        persist(_entries.value.filterNot { it.kind == CALL_KIND_CHAT && it.code == code })
    }

    /** Merge in entries whose ids are not yet present, newest first, keeping at most 200. */
    fun restore(entries: List<CallEntry>) {
        if (entries.isEmpty()) return
        val existingIds = _entries.value.map { it.id }.toHashSet()
        val newOnly = entries.filterNot { it.id in existingIds }
        // Entries already held keep their version when an id repeats. The merged list is re-sorted
        // by start time, so restored entries land among existing ones.
        persist((newOnly + _entries.value).sortedByDescending { it.startedAt }.take(MAX_ENTRIES))
    }

    private fun persist(value: List<CallEntry>) {
        _entries.value = value
        // Before ensure, changes update the flow but are not saved.
        store?.put(KEY, json.encodeToString(value))
    }
}
