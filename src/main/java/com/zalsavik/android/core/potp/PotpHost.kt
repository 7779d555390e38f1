/*
 * Keeps this device's voice and chat one-time codes and its server device token in one
 * process-wide singleton, saved as JSON in SecureStore and mirrored into a StateFlow for the UI.
 * ensure must run first: it creates the store and a background scope, reloads any saved record
 * and, if one exists, fetches server status once and starts the inbox poll. register, extend,
 * refresh and setActive each launch on that scope and on success go through persist, so memory,
 * storage and the state flow move together. A 401 from status or inbox wipes the record and
 * returns the state to unregistered, and inbox events go out on a buffered shared flow.
 */
package com.zalsavik.android.core.potp

import android.content.Context
import com.zalsavik.android.core.Token
import com.zalsavik.android.core.e2ee.B64Url
import com.zalsavik.android.core.e2ee.DeviceStore
import com.zalsavik.android.core.net.ApiClient
import com.zalsavik.android.core.net.ApiError
import com.zalsavik.android.core.net.PotpEntry
import com.zalsavik.android.core.net.PotpEvent
import com.zalsavik.android.core.storage.SecureStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Host kind for the voice POTP variant. */
const val POTP_KIND_VOICE = "voice"

/** Host kind for the chat POTP variant. */
const val POTP_KIND_CHAT = "chat"

/**
 * Hosts the device's one-time passwords. On register, generates two independent one-time
 * passwords (voice + chat) and registers their hashes (never the plaintext) with the server; the
 * returned device token is then used to refresh their status and to poll the inbox.
 *
 * Presentation-agnostic: state and inbox events are exposed as flows a Compose UI observes.
 */
object PotpHost {
    /**
     * ignoreUnknownKeys lets a saved record with keys PotpLocal does not declare still decode
     * instead of loadLocal discarding it.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private const val KEY_LOCAL = "potp.local"
    /**
     * Each tick waits this long after the previous request finishes, so the real period is 3 s
     * plus request time.
     */
    private const val POLL_INTERVAL_MS = 3_000L

    /**
     * 86,400 s is 24 hours; setActive uses it when turning a kind on.
     */
    const val DEFAULT_TTL_SECONDS = 86_400

    /**
     * Null until ensure runs; extend, refresh and setActive return without doing anything while it
     * is null.
     */
    private var scope: CoroutineScope? = null
    private var store: SecureStore? = null
    /**
     * Besides ensure, only persist and clearLocal write this.
     */
    private var local: PotpLocal? = null
    private var polling: Job? = null

    private val _state = MutableStateFlow(PotpState())
    val state: StateFlow<PotpState> = _state

    /**
     * With 16 extra slots and no replay, tryEmit drops events when collectors fall that far
     * behind, and drops them outright when nobody is collecting.
     */
    private val _events = MutableSharedFlow<PotpEvent>(extraBufferCapacity = 16)
    val events: SharedFlow<PotpEvent> = _events

    fun ensure(context: Context) {
        // A second call, even with another context, keeps the first store and scope.
        if (scope != null) return
        val appCtx = context.applicationContext
        val s = SecureStore(appCtx)
        store = s
        // SupervisorJob keeps one failed launch from cancelling the others, including the poll
        // loop.
        val sc = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        scope = sc
        local = loadLocal(s)
        if (local == null) {
            _state.value = PotpState(registered = false, loading = false)
        } else {
            _state.value = PotpState(registered = true, loading = false, voice = local?.voice, chat = local?.chat)
            // Status is fetched only here; after startup only the inbox is polled.
            sc.launch { refreshStatus() }
            startPolling()
        }
    }

    /**
     * Null when unregistered or after a 401, which makes extend, refresh, setActive and each poll
     * tick skip their requests.
     */
    private fun getToken() = local?.deviceToken

    /** Generates the voice + chat one-time passwords and registers their hashes. */
    fun register(context: Context, voiceTtlSeconds: Int? = null, chatTtlSeconds: Int? = null) {
        ensure(context)
        val appCtx = context.applicationContext
        val sc = scope ?: return
        sc.launch {
            // copy keeps the current codes on screen while loading.
            _state.value = _state.value.copy(loading = true, error = null)
            try {
                val store = DeviceStore.get(appCtx)
                val publicKey = store.identityKeyPair.publicKey.serialize()
                val identityKeyB64 = B64Url.encode(publicKey)
                // Device hash is the SHA-256 hex of the base64url public key, the same relation
                // callerSealedCode checks before sealing.
                val deviceHash = Token.sha256Hex(identityKeyB64)
                // Two separate calls give unrelated codes; only their client hashes are sent.
                val voicePotp = Token.generatePotp()
                val chatPotp = Token.generatePotp()
                val resp = ApiClient.potpRegister(
                    deviceHash, Token.clientHash(voicePotp), Token.clientHash(chatPotp),
                    identityKeyB64
                )
                val p = PotpLocal(
                    deviceToken = resp.deviceToken,
                    voice = PotpEntry(
                        code = voicePotp,
                        active = resp.voice?.active ?: true,
                        expiresAt = resp.voice?.expiresAt ?: 0.0
                    ),
                    chat = PotpEntry(
                        code = chatPotp,
                        active = resp.chat?.active ?: true,
                        expiresAt = resp.chat?.expiresAt ?: 0.0
                    )
                )
                // Saved before polling starts, since the poll loop reads the token from local.
                persist(p)
                _state.value = PotpState(registered = true, loading = false,
                    voice = p.voice, chat = p.chat)
                startPolling()
            } catch (e: Exception) {
                // Earlier codes stay in state; only loading and error change.
                _state.value = _state.value.copy(loading = false,
                    error = "Could not create your codes. Try again.")
            }
        }
    }

    /** Extends (or reactivates) one password's exposure. */
    fun extend(kind: String, ttlSeconds: Int) {
        val token = getToken() ?: return
        val sc = scope ?: return
        sc.launch {
            try {
                val r = ApiClient.potpExtend(token, kind, ttlSeconds)
                updateEntry(kind) { it.copy(active = r.active, expiresAt = r.expiresAt) }
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = "Could not update the code.")
            }
        }
    }

    /** Rolls one password to a brand-new one and registers its hash. */
    fun refresh(kind: String) {
        val token = getToken() ?: return
        // The new code is kept only after the server accepts its hash; on failure the old code
        // stays in local.
        val otp = Token.generatePotp()
        val sc = scope ?: return
        sc.launch {
            try {
                val r = ApiClient.potpRefresh(token, kind, Token.clientHash(otp))
                updateEntry(kind) { PotpEntry(code = otp, active = r.active, expiresAt = r.expiresAt) }
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = "Could not update the code.")
            }
        }
    }

    /** Turns a kind on (24h) or off; each toggles independently. */
    fun setActive(kind: String, active: Boolean) {
        val token = getToken() ?: return
        // Turning on is an extend by 86,400 s; the resulting active flag and expiry come from the
        // server's reply.
        if (active) { extend(kind, DEFAULT_TTL_SECONDS); return }
        val sc = scope ?: return
        sc.launch {
            try {
                ApiClient.potpDeactivate(token, kind)
                updateEntry(kind) { it.copy(active = false) }
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = "Could not update the code.")
            }
        }
    }

    /**
     * Saves and publishes one changed entry and clears any error. Any kind other than "voice"
     * updates chat, so "Voice" with a capital lands on chat.
     */
    private fun updateEntry(kind: String, change: (PotpEntry) -> PotpEntry) {
        val p = local ?: return
        val np = if (kind == POTP_KIND_VOICE) p.copy(voice = change(p.voice)) else p.copy(chat = change(p.chat))
        persist(np)
        _state.value = _state.value.copy(voice = np.voice, chat = np.chat, error = null)
    }

    private suspend fun refreshStatus() {
        val token = getToken() ?: return
        try {
            val s = ApiClient.potpStatus(token)
            val p = local ?: return
            // A kind missing from the reply becomes inactive but keeps its last expiry; e.g.
            // s.voice null gives active=false with p.voice.expiresAt unchanged.
            val voice = p.voice.copy(active = s.voice?.active ?: false,
                expiresAt = s.voice?.expiresAt ?: p.voice.expiresAt)
            val chat = p.chat.copy(active = s.chat?.active ?: false,
                expiresAt = s.chat?.expiresAt ?: p.chat.expiresAt)
            persist(p.copy(voice = voice, chat = chat))
            _state.value = PotpState(registered = true, loading = false, voice = voice, chat = chat)
        } catch (e: ApiError) {
            // On 401 the saved record is wiped; other API errors surface their message.
            if (e.status == 401) clearLocal()
            else _state.value = _state.value.copy(loading = false, error = e.message)
        } catch (e: Exception) {
            _state.value = _state.value.copy(loading = false, error = "Network error.")
        }
    }

    private fun startPolling() {
        // Stops a second loop when ensure and then register both call this.
        if (polling?.isActive == true) return
        val sc = scope ?: return
        polling = sc.launch {
            while (isActive) {
                // Read each tick so a token from a later register is picked up without restarting
                // the loop.
                val token = getToken()
                if (token != null) {
                    try {
                        val inbox = ApiClient.potpInbox(token)
                        inbox.events.forEach { _events.tryEmit(it) }
                    } catch (e: ApiError) {
                        // A 401 ends the loop for good; other ApiErrors are ignored and retried
                        // next tick.
                        if (e.status == 401) { clearLocal(); return@launch }
                    } catch (_: Exception) {
                        // Transient network error; retry on the next tick.
                    }
                }
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    /**
     * A missing entry and undecodable JSON both give null, which ensure treats as not registered.
     */
    private fun loadLocal(s: SecureStore): PotpLocal? =
        s.get(KEY_LOCAL)?.let { runCatching { json.decodeFromString<PotpLocal>(it) }.getOrNull() }

    private fun persist(p: PotpLocal) {
        // Memory is updated even if store is still null.
        local = p
        store?.put(KEY_LOCAL, json.encodeToString(p))
    }

    /**
     * After this the codes exist nowhere on the device and register must run again.
     */
    private fun clearLocal() {
        local = null
        store?.remove(KEY_LOCAL)
        _state.value = PotpState(registered = false, loading = false)
    }
}
