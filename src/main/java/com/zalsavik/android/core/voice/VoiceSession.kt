/*
 * Runs one voice call for either role. A start method gets the link secret and a HandshakeContext,
 * then connectSignaling opens VoiceSignaling, and each incoming frame is handled by onFrame on the
 * main dispatcher. The host answers a valid join with a handshake message, the peer answers that
 * with a confirmation, and the host verifies it and confirms back. Media starts once both the
 * acceptance and the handshake keys are in place, whichever comes second, and the host then makes
 * the WebRTC offer. SDP and ICE travel sealed with the handshake ciphers, and end() tears
 * everything down and publishes ENDED.
 */
package com.zalsavik.android.core.voice

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.zalsavik.android.core.Token
import com.zalsavik.android.core.e2ee.B64Url
import com.zalsavik.android.core.e2ee.SignalStore
import com.zalsavik.android.core.net.ApiClient
import com.zalsavik.android.core.net.ApiError
import com.zalsavik.android.core.net.OtpKind
import com.zalsavik.android.core.net.TurnCredentials
import com.zalsavik.android.core.potp.PotpCodes
import com.zalsavik.android.core.potp.PotpHost
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.signal.libsignal.protocol.ecc.ECPrivateKey
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.webrtc.IceCandidate

/**
 * Interval between host-presence requests while the peer is CONNECTING, so checks are at least
 * three seconds apart plus request time.
 */
private const val PRESENCE_POLL_MS = 3000L

// Voice calling for Android.
//
// Entry points:
//   - `startHost()`: mint a voice room, reveal the OTP, wait
//   - `startPeer(otp)`: resolve, open signaling, present the
//     crypto handshake, wait for the host to accept
//
// State is published on [view] so the screen renders without
// knowing about the underlying signaling / WebRTC plumbing.

class VoiceSession(
    private val context: Context,
    val role: String,
    private val store: SignalStore,
    private val scope: CoroutineScope,
) {
    private val _view = MutableStateFlow(VoiceView())
    val view: StateFlow<VoiceView> = _view

    private val json = Json { ignoreUnknownKeys = true }
    private val cues = VoiceCues(context)

    // Crypto material.
    private var secret: ByteArray? = null
    /**
     * startMedia needs this to fetch TURN credentials and returns quietly if it is null.
     */
    private var linkId: String? = null
    /**
     * Expiry is truncated to whole seconds, so 600.9 becomes 600.
     */
    private var ctx: HandshakeContext? = null
    /**
     * Only one of these is set in a session; currentRecv and handleConfirmed tell the role by
     * which one is non-null.
     */
    private var hostHandshake: HostHandshake? = null
    private var peerHandshake: PeerHandshake? = null
    private var signaling: VoiceSignaling? = null

    /**
     * These getters read the store on every access, so the current identity key is used when a
     * confirmation is built.
     */
    private val registrationId: Int
        get() = store.localRegistrationId

    private val identityPriv: ECPrivateKey
        get() = store.identityKeyPair.privateKey

    private val identityPub: ECPublicKey
        get() = store.identityKeyPair.publicKey.publicKey

    // Media.
    private var media: VoiceMedia? = null
    /**
     * When false, startMedia marks media as started and shows CONNECTING but opens no WebRTC
     * connection.
     */
    var mediaEnabled = true
    /**
     * Remote ICE is held back while this is false, because candidates cannot be added before a
     * remote description.
     */
    private var remoteDescriptionSet = false
    /**
     * Each entry holds sdpMid, the m-line index and the candidate text, kept until flushRemoteIce
     * adds them.
     */
    private val pendingRemoteIce =
        mutableListOf<Triple<String?, Int, String>>()
    /**
     * Media can be started from two places, the accept path and the confirmation path, and this
     * flag lets only the first of them through.
     */
    private var mediaStarted = false

    // Handshake bookkeeping. `handshakeStarted` makes the host send
    // its handshake reply only once.
    private var pendingJoin: JoinMessage? = null
    private var handshakeStarted = false
    /**
     * Set by accept() on the host and by the voice.host.accept frame on the peer.
     */
    private var accepted = false
    /**
     * Used only by the peer: it records that the host's confirmation has been verified.
     */
    private var hostConfirmed = false
    private var muted = false
    private var presenceJob: Job? = null

    // -- host lifecycle --

    fun startHost() {
        // New calls start only from IDLE or ENDED, so repeated taps while a call is running are
        // ignored.
        if (_view.value.state != VoiceState.IDLE && _view.value.state != VoiceState.ENDED) {
            return
        }
        _view.value = VoiceView(state = VoiceState.CREATING_LINK)
        scope.launch {
            try {
                // A fresh 32-byte secret for the link; it is sent to the server base64url-encoded
                // when the link is created.
                val s = ByteArray(32)
                SecureRandom().nextBytes(s)
                secret = s
                val secretB64 = B64Url.encode(s)
                val resp = ApiClient.createVoiceLink(secretB64)
                linkId = resp.voiceLinkId
                ctx = HandshakeContext(resp.voiceLinkId, resp.expiresAt.toLong())
                // The view takes the expiry in milliseconds while ctx keeps seconds: 600.25
                // becomes 600250 in the view and 600 in ctx.
                _view.value = _view.value.copy(
                    state = VoiceState.CREATING_LINK,
                    otp = resp.otp,
                    expiresAt = (resp.expiresAt * 1000).toLong(),
                )
                // The state stays CREATING_LINK until the server's voice.ready frame moves it to
                // WAITING.
                connectSignaling(resp.voiceLinkId, "host", resp.hostTicket)
            } catch (err: Exception) {
                end("Could not create a voice link.")
            }
        }
    }

    /**
     * Hosts a link that was created elsewhere, so it goes straight to WAITING without the
     * CREATING_LINK step.
     */
    fun startHostWith(
        linkId: String,
        hostTicket: String,
        secretB64: String,
        expiresAt: Double,
        otp: String?,
    ) {
        if (_view.value.state != VoiceState.IDLE && _view.value.state != VoiceState.ENDED) {
            return
        }
        val s = try {
            B64Url.decode(secretB64)
        } catch (_: Exception) {
            end("This code is invalid.")
            return
        }
        secret = s
        this.linkId = linkId
        ctx = HandshakeContext(linkId, expiresAt.toLong())
        _view.value = VoiceView(
            state = VoiceState.WAITING,
            otp = otp,
            expiresAt = (expiresAt * 1000).toLong(),
        )
        connectSignaling(linkId, "host", hostTicket)
    }

    // -- peer lifecycle --

    fun startPeer(otp: String) {
        if (_view.value.state != VoiceState.IDLE && _view.value.state != VoiceState.ENDED) {
            return
        }
        _view.value = VoiceView(state = VoiceState.CONNECTING, otp = otp)
        // The caller's own code is read once here and later goes into the handshake confirmation.
        peerSelfCode = localVoiceCode()
        scope.launch {
            try {
                val resolved = ApiClient.resolveOtp(otp)
                val secretB64 = resolved.secret
                // A code that resolves to another kind, or that has no secret, is rejected before
                // any join ticket is asked for.
                if (resolved.kind != OtpKind.VOICE || secretB64 == null) {
                    end("This code is invalid or already used.")
                    return@launch
                }
                val join = ApiClient.voiceJoinTicket(resolved.ref)
                beginPeer(resolved.ref, secretB64, join.ticket, resolved.expiresAt, otp)
            } catch (_: Exception) {
                end("This code is invalid or already used.")
            }
        }
    }

    fun startPeerWith(
        linkId: String,
        secretB64: String,
        ticket: String,
        expiresAt: Double,
        otp: String,
    ) {
        if (_view.value.state != VoiceState.IDLE && _view.value.state != VoiceState.ENDED) {
            return
        }
        _view.value = VoiceView(state = VoiceState.CONNECTING, otp = otp)
        peerSelfCode = localVoiceCode()
        scope.launch {
            try {
                beginPeer(linkId, secretB64, ticket, expiresAt, otp)
            } catch (_: Exception) {
                end("This code is invalid or already used.")
            }
        }
    }

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    private fun beginPeer(
        linkId: String,
        secretB64: String,
        ticket: String,
        expiresAt: Double,
        otp: String,
    ) {
        // A decode failure throws to the caller's catch, which ends the call with the invalid-code
        // message.
        val s = B64Url.decode(secretB64)
        secret = s
        this.linkId = linkId
        ctx = HandshakeContext(linkId, expiresAt.toLong())
        _view.value = _view.value.copy(expiresAt = (expiresAt * 1000).toLong())
        // The join message is held in pendingJoin until voice.ready shows that the signaling room
        // can take it.
        val (handshake, join) = PeerHandshake.createJoin(s, ctx!!)
        peerHandshake = handshake
        pendingJoin = join
        connectSignaling(linkId, "peer", ticket)
        // Loop the ringback tone until the host answers.
        cues.playRingback()
        // Poll the host's presence while connecting.
        startPresencePoll(linkId)
    }

    /**
     * Any earlier poll is cancelled first. The loop checks its condition once per pass, after each
     * delay, and stops once the state leaves CONNECTING or the job is cancelled.
     */
    private fun startPresencePoll(linkId: String) {
        presenceJob?.cancel()
        presenceJob = scope.launch {
            var lastPresent: Boolean? = null
            while (isActive && _view.value.state == VoiceState.CONNECTING) {
                val present = try {
                    ApiClient.voiceLinkStatus(linkId).hostPresent
                } catch (_: Exception) {
                    null   // transient failure: keep the last known state
                }
                // Only changes are acted on. A first true restarts the ringback that beginPeer
                // already began, a repeated true does nothing, and false silences it.
                if (present != null && present != lastPresent) {
                    lastPresent = present
                    _view.value = _view.value.copy(hostPresent = present)
                    // Drive the ringback from real presence: loop it while the host is
                    // reachable, silence it as soon as they drop.
                    if (present) cues.playRingback() else cues.stop()
                }
                delay(PRESENCE_POLL_MS)
            }
        }
    }

    // Own voice code, sent to the other side in the handshake confirmation.
    // Taken from the override when set, otherwise from PotpHost.
    private var peerSelfCode: String? = null
    internal var voiceCodeOverride: String? = null

    /**
     * Gives the trimmed, upper-cased code, or null when no code is set or it fails Token.isValid.
     */
    private fun localVoiceCode(): String? {
        val raw = voiceCodeOverride ?: PotpHost.state.value.voice?.code ?: return null
        val code = raw.trim().uppercase()
        return if (Token.isValid(code)) code else null
    }

    /** Sanitises a handshake-transmitted peer code: well-formed and not our
     * own (a code must never call itself). */
    private fun validPeerCode(raw: String?): String? {
        val c = raw?.trim()?.uppercase() ?: return null
        if (!Token.isValid(c)) return null
        val state = PotpHost.state.value
        // Rejected when PotpCodes.isOwn matches it against either our voice code or our chat code.
        if (PotpCodes.isOwn(c, state.voice?.code, state.chat?.code)) return null
        return c
    }

    /**
     * Replaces any existing signaling object. Frames are moved onto Dispatchers.Main.immediate so
     * state changes run one at a time, and a close ends the call unless it has already ended.
     */
    private fun connectSignaling(linkId: String, role: String, ticket: String) {
        signaling = VoiceSignaling(
            linkId = linkId,
            role = role,
            ticket = ticket,
            onOpen = {},
            onFrame = { msgType, payloadEl ->
                scope.launch(Dispatchers.Main.immediate) { onFrame(msgType, payloadEl) }
            },
            onClosed = { code, reason ->
                if (_view.value.state != VoiceState.ENDED) {
                    end("Call ended. ($code: $reason)")
                }
            },
        )
        signaling!!.connect()
    }

    private suspend fun onFrame(msgType: String, payloadEl: JsonElement?) {
        // Frame types not listed here are ignored.
        when (msgType) {
            "voice.ready" -> {
                // Host: the link is ready, drive CREATING_LINK to WAITING.
                if (role == "host" && _view.value.state == VoiceState.CREATING_LINK) {
                    _view.value = _view.value.copy(state = VoiceState.WAITING)
                }
                // Peer: send the pending join request.
                if (role == "peer") {
                    // The host has no pending join and returns here. The join is not cleared after
                    // sending, so a repeated voice.ready sends it again.
                    val pj = pendingJoin ?: return
                    signaling?.send(
                        "voice.join.request",
                        buildJsonObject {
                            put("msg1", pj.msg1)
                            put("proof", pj.proof)
                            put("nonce", pj.nonce)
                            put("expiresAt", pj.expiresAt)
                        },
                    )
                }
            }
            "voice.join.request" -> handleJoinRequest(payloadEl)
            "voice.handshake.msg" -> handleHandshakeMsg(payloadEl)
            "voice.handshake.confirmed" -> handleConfirmed(payloadEl)
            "voice.host.accept" -> {
                // Hosts ignore this frame; only the peer waits for acceptance.
                if (role == "peer") {
                    // The callee approved — stop the ringback and connect.
                    cues.stop()
                    accepted = true
                    _view.value = _view.value.copy(state = VoiceState.HANDSHAKING)
                    val ph = peerHandshake
                    // If the host's confirmation was already verified, media starts here;
                    // otherwise handleConfirmed starts it later.
                    if (hostConfirmed && ph?.cipherSend != null && ph.cipherRecv != null) {
                        scope.launch { startMedia(ph.cipherSend!!, ph.cipherRecv!!, false) }
                    }
                }
            }
            "voice.host.decline", "voice.peer.cancel", "voice.hangup" -> {
                // The check keeps the first end reason from being overwritten.
                if (_view.value.state != VoiceState.ENDED) {
                    end("Call ended.")
                }
            }
            "voice.ended" -> {
                val reason = payloadEl?.jsonObject?.get("reason")?.jsonPrimitive?.content ?: "ended"
                if (_view.value.state != VoiceState.ENDED) {
                    end("Call ended. ($reason)")
                }
            }
            "webrtc.offer" -> handleRemoteOffer(payloadEl)
            "webrtc.answer" -> handleRemoteAnswer(payloadEl)
            "webrtc.ice" -> handleRemoteIce(payloadEl)
        }
    }

    /**
     * Only a host that is still WAITING takes a join, so a second join after INCOMING is dropped.
     * A missing text field drops the frame silently.
     */
    private fun handleJoinRequest(payloadEl: JsonElement?) {
        if (role != "host") return
        if (_view.value.state != VoiceState.WAITING) return
        val obj = payloadEl?.jsonObject ?: return
        val msg1 = obj["msg1"]?.jsonPrimitive?.content ?: return
        val proof = obj["proof"]?.jsonPrimitive?.content ?: return
        val nonce = obj["nonce"]?.jsonPrimitive?.content ?: return
        // The expiry arrives as a number string and is truncated ("600.9" becomes 600); if it is
        // missing or unreadable it is 0.
        val expiresAt = obj["expiresAt"]?.jsonPrimitive?.content?.toDoubleOrNull()?.toLong()
            ?: 0L
        val join = JoinMessage(msg1, proof, nonce, expiresAt)
        // secret and ctx are set by the start methods; without them the join cannot be checked.
        val sec = secret ?: return
        val c = ctx ?: return
        try {
            val handshake = HostHandshake.fromJoin(sec, c, join)
            hostHandshake = handshake
            // A valid join arrived and the handshake is underway: surface the call as
            // INCOMING and ring until the callee accepts or declines.
            _view.value = _view.value.copy(state = VoiceState.INCOMING)
            cues.playRingtone()
            if (!handshakeStarted) {
                handshakeStarted = true
                val ack = handshake.accept()
                signaling?.send("voice.handshake.msg", JsonPrimitive(ack))
            }
        } catch (_: Exception) {
            // An invalid join is ignored; the room stays open.
        }
    }

    /**
     * Runs on the peer only, since the host has no peerHandshake. It takes the host's reply,
     * derives the keys and sends our confirmation with our own code.
     */
    private fun handleHandshakeMsg(payloadEl: JsonElement?) {
        val ackB64 = payloadEl?.jsonPrimitive?.content ?: return
        val ph = peerHandshake ?: return
        try {
            ph.receiveMsg2(ackB64)
            val conf = ph.buildConfirmation(registrationId, identityPriv, identityPub, peerSelfCode)
            signaling?.send("voice.handshake.confirmed", JsonPrimitive(conf))
        } catch (_: Exception) {
            end("Secure handshake failed.")
        }
    }

    /**
     * The peer verifies the host's confirmation; the host verifies the peer's, sends its own with
     * no code, and shows the caller's code.
     */
    private suspend fun handleConfirmed(payloadEl: JsonElement?) {
        val confB64 = payloadEl?.jsonPrimitive?.content ?: return
        val hh = hostHandshake
        if (hh == null) {
            val ph = peerHandshake ?: return
            try {
                ph.verifyHostConfirmation(confB64)
                hostConfirmed = true
                // If verification leaves a cipher null, the !! throws and the catch below ends the
                // call as a handshake failure.
                if (accepted) startMedia(ph.cipherSend!!, ph.cipherRecv!!, false)
            } catch (_: Exception) {
                end("Secure handshake failed.")
            }
            return
        }
        try {
            val peerCode = hh.verifyPeerConfirmation(confB64)
            val conf = hh.buildConfirmation(registrationId, identityPriv, identityPub, null)
            signaling?.send("voice.handshake.confirmed", JsonPrimitive(conf))
            // A valid peer code is sanitised and surfaced on the pending screen so the
            // host can see who is calling before deciding to accept.
            val safePeerCode = validPeerCode(peerCode)
            if (safePeerCode != null) {
                _view.value = _view.value.copy(peerCode = safePeerCode)
            }
            // Media starts here only if the host has already accepted.
            if (accepted) startMedia(hh.cipherSend!!, hh.cipherRecv!!, true)
        } catch (_: Exception) {
            end("Secure handshake failed.")
        }
    }

    // -- host consent --

    /** The callee approved the call: tell the peer and start media once the
     *  handshake keys are in place. */
    fun accept() {
        // Works only while the call is INCOMING. If the ciphers are not ready yet, handleConfirmed
        // starts media once the peer's confirmation checks out.
        if (_view.value.state != VoiceState.INCOMING) return
        val hh = hostHandshake ?: return
        cues.stop()
        accepted = true
        _view.value = _view.value.copy(state = VoiceState.HANDSHAKING)
        signaling?.send("voice.host.accept")
        if (hh.cipherSend != null && hh.cipherRecv != null) {
            scope.launch { startMedia(hh.cipherSend!!, hh.cipherRecv!!, true) }
        }
    }

    /** The callee rejected the call: notify the peer and tear down. */
    fun decline() {
        // The frame is sent before end() closes signaling; in the other order it would have no
        // open channel to go out on.
        signaling?.send("voice.host.decline")
        end("Call declined.")
    }

    /** The caller withdrew the call before it connected. */
    fun cancel() {
        signaling?.send("voice.peer.cancel")
        end("Call cancelled.")
    }

    // -- controls --

    fun hangUp() {
        signaling?.send("voice.hangup")
        end("Call ended.")
    }

    /**
     * Before media exists only the flag and the view change.
     */
    fun setMuted(value: Boolean) {
        muted = value
        media?.setMuted(value)
        _view.value = _view.value.copy(muted = value)
    }

    /** Toggle the loudspeaker output. No-op until media is up; tracked in state regardless. */
    fun setSpeaker(value: Boolean) {
        media?.setSpeaker(value)
        _view.value = _view.value.copy(speakerOn = value)
    }

    // -- media wiring --

    private suspend fun startMedia(send: NoiseCipher, recv: NoiseCipher, offerer: Boolean) {
        // The flag is set before any await, so a second trigger arriving while credentials are
        // fetched returns here.
        if (mediaStarted) return
        mediaStarted = true
        _view.value = _view.value.copy(state = VoiceState.CONNECTING)
        if (!mediaEnabled) return
        // Never touch the mic or open a WebRTC peer connection without RECORD_AUDIO.
        if (ContextCompat.checkSelfPermission(
                context, Manifest.permission.RECORD_AUDIO,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            end("Microphone access is required to take calls.")
            return
        }
        // Without a link id it returns and leaves the view in CONNECTING.
        val link = linkId ?: return
        val creds = try {
            awaitTurnCredentials(link)
        } catch (_: Exception) {
            end("Could not connect the call.")
            return
        }
        // VoiceMedia is built on the main thread because its constructor sets up WebRTC and the
        // audio manager.
        val m = withContext(Dispatchers.Main) {
            VoiceMedia(context, creds)
        }
        media = m
        // Every outgoing SDP and ICE text is sealed with the send cipher before it goes over
        // signaling.
        m.setListener(object : VoiceMedia.Listener {
            override fun onLocalOffer(sdp: String) {
                signaling?.send("webrtc.offer", JsonPrimitive(sealPayload(send, sdp)))
            }

            override fun onLocalAnswer(sdp: String) {
                signaling?.send("webrtc.answer", JsonPrimitive(sealPayload(send, sdp)))
            }

            override fun onLocalIce(candidate: IceCandidate) {
                // Same field names that handleRemoteIce reads on the other side.
                val candJson = buildJsonObject {
                    put("sdpMid", candidate.sdpMid)
                    put("sdpMLineIndex", candidate.sdpMLineIndex)
                    put("candidate", candidate.sdp)
                }.toString()
                signaling?.send("webrtc.ice", JsonPrimitive(sealPayload(send, candJson)))
            }

            override fun onConnected() {
                // Only the first CONNECTED stamps connectedAt; later reconnects keep the original
                // start time.
                _view.value = if (_view.value.connectedAt == 0L) {
                    _view.value.copy(
                        state = VoiceState.CONNECTED,
                        connectedAt = System.currentTimeMillis(),
                    )
                } else {
                    _view.value.copy(state = VoiceState.CONNECTED)
                }
            }

            override fun onFailed() {
                end("Could not connect the call.")
            }
        })
        // Reset so remote ICE is buffered until this connection has a remote description.
        remoteDescriptionSet = false
        // The host (offerer true) makes the offer; the peer applies an offer that arrived before
        // media, or waits for webrtc.offer.
        if (offerer) {
            m.createOffer()
        } else {
            val pending = pendingOffer
            if (pending != null) {
                pendingOffer = null
                applyRemoteOffer(pending)
            }
        }
        // Note: peer waits for webrtc.offer before creating answer
    }

    // TURN selection for the voice path. Coturn credentials are minted locally
    // when available; otherwise the server is asked, retrying while it answers 409.
    @Throws(ApiError::class)
    private suspend fun awaitTurnCredentials(link: String): TurnCredentials {
        // Coturn credentials made on the device skip the network. The Cloudflare fields, if
        // present, become the JSON request body, and any other case sends "{}".
        val profile = TurnSettings.profile.value
        if (profile.provider == TurnProvider.Coturn) {
            profile.localCoturnCredentials()?.let { return it }
        }
        val body = if (profile.provider == TurnProvider.Cloudflare) {
            profile.cloudflareBody()?.let { buildJsonObject { it.forEach { (k, v) -> put(k, v) } }.toString() } ?: "{}"
        } else {
            "{}"
        }
        // Each 409 answer waits 500 ms and tries again, so 12 tries sleep up to about 6 s in
        // total; any other status is rethrown at once.
        val maxAttempts = 12
        var last: ApiError? = null
        repeat(maxAttempts) {
            try {
                return ApiClient.voiceTurnCredentials(link, role, body)
            } catch (error: ApiError) {
                if (error.status != 409) throw error
                last = error
                delay(500)
            }
        }
        throw last ?: IllegalStateException("TURN unavailable")
    }

    // -- remote offer handling --
    private var pendingOffer: String? = null

    /**
     * An offer that cannot be decrypted is dropped silently. Before media exists only the latest
     * offer is kept.
     */
    private fun handleRemoteOffer(payloadEl: JsonElement?) {
        val sealed = payloadEl?.jsonPrimitive?.content ?: return
        val recv = currentRecv() ?: return
        val sdp = runCatching { openPayload(recv, sealed) }.getOrNull() ?: return
        if (media == null) {
            // Media not started yet, save for later
            pendingOffer = sdp
            return
        }
        applyRemoteOffer(sdp)
    }

    /**
     * The order matters: remote offer, then the flag, then the answer, then the buffered ICE,
     * because an answer needs the offer applied first.
     */
    private fun applyRemoteOffer(sdp: String) {
        media?.setRemoteOffer(sdp)
        remoteDescriptionSet = true
        // Peer creates answer AFTER receiving offer
        media?.createAnswer()
        flushRemoteIce()
    }

    private fun handleRemoteAnswer(payloadEl: JsonElement?) {
        val sealed = payloadEl?.jsonPrimitive?.content ?: return
        val recv = currentRecv() ?: return
        val sdp = runCatching { openPayload(recv, sealed) }.getOrNull() ?: return
        media?.setRemoteAnswer(sdp)
        remoteDescriptionSet = true
        flushRemoteIce()
    }

    /**
     * A missing or non-numeric m-line index becomes 0, and a frame without a candidate is dropped.
     */
    private fun handleRemoteIce(payloadEl: JsonElement?) {
        val sealed = payloadEl?.jsonPrimitive?.content ?: return
        val recv = currentRecv() ?: return
        val plain = runCatching { openPayload(recv, sealed) }.getOrNull() ?: return
        val obj = runCatching { json.parseToJsonElement(plain) }.getOrNull() as? JsonObject
            ?: return
        val sdpMid = obj["sdpMid"]?.jsonPrimitive?.content
        val sdpMLineIndex = obj["sdpMLineIndex"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0
        val cand = obj["candidate"]?.jsonPrimitive?.content ?: return
        val m = media
        // A candidate is buffered until both media and a remote description exist.
        if (m == null || !remoteDescriptionSet) {
            pendingRemoteIce.add(Triple(sdpMid, sdpMLineIndex, cand))
            return
        }
        m.addRemoteIce(sdpMid, sdpMLineIndex, cand)
    }

    /**
     * Buffered candidates are added in arrival order, then the buffer is cleared so none is added
     * twice.
     */
    private fun flushRemoteIce() {
        val m = media ?: return
        for ((sdpMid, idx, cand) in pendingRemoteIce) {
            m.addRemoteIce(sdpMid, idx, cand)
        }
        pendingRemoteIce.clear()
    }

    /**
     * The host's cipher is tried first, so the role with a handshake object decides which cipher
     * is used.
     */
    private fun currentRecv(): NoiseCipher? {
        hostHandshake?.cipherRecv?.let { return it }
        peerHandshake?.cipherRecv?.let { return it }
        return null
    }

    /** Seals an SDP or ICE text on the transport cipher (empty AD); base64url. */
    private fun sealPayload(send: NoiseCipher, plaintext: String): String =
        B64Url.encode(send.encryptWithAd(EMPTY, plaintext.toByteArray(Charsets.UTF_8)))

    /** Opens a [sealPayload] text; throws if it does not authenticate. */
    private fun openPayload(recv: NoiseCipher, sealed: String): String =
        recv.decryptWithAd(EMPTY, B64Url.decode(sealed)).toString(Charsets.UTF_8)

    // -- teardown --

    fun end(reason: String) {
        // ENDED is published first, so an onClosed callback raised while signaling closes finds
        // ENDED and does not call end again.
        _view.value = _view.value.copy(
            state = VoiceState.ENDED,
            endReason = reason,
        )
        cues.stop()
        presenceJob?.cancel()
        presenceJob = null
        signaling?.close()
        signaling = null
        media?.dispose()
        media = null
        // secret, linkId, ctx and the offer and ICE buffers are left as they are here; the start
        // methods overwrite secret, linkId and ctx.
        hostHandshake = null
        peerHandshake = null
        handshakeStarted = false
        accepted = false
        hostConfirmed = false
        mediaStarted = false
    }

    internal fun primitive(value: String): JsonElement = JsonPrimitive(value)
}
