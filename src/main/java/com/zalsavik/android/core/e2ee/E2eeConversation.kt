package com.zalsavik.android.core.e2ee

import com.zalsavik.android.core.net.PublicPreKeyWire
import com.zalsavik.android.core.net.PublishBundleBody
import com.zalsavik.android.core.net.RemoteBundleWire
import com.zalsavik.android.core.net.RemoteInfoWire
import org.signal.libsignal.protocol.DuplicateMessageException
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.SessionBuilder
import org.signal.libsignal.protocol.SessionCipher
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.UntrustedIdentityException
import org.signal.libsignal.protocol.ecc.ECKeyPair
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.kem.KEMKeyPair
import org.signal.libsignal.protocol.kem.KEMKeyType
import org.signal.libsignal.protocol.kem.KEMPublicKey
import org.signal.libsignal.protocol.message.CiphertextMessage
import org.signal.libsignal.protocol.message.PreKeySignalMessage
import org.signal.libsignal.protocol.message.SignalMessage
import org.signal.libsignal.protocol.state.KyberPreKeyRecord
import org.signal.libsignal.protocol.state.PreKeyBundle
import org.signal.libsignal.protocol.state.PreKeyRecord
import org.signal.libsignal.protocol.state.SignedPreKeyRecord
import java.security.SecureRandom

/**
 * E2EE state machine for one conversation.
 *
 * Deterministic initiation: the side with the LOWER registration id initiates
 * the session (an outgoing PreKeySignalMessage); the other side only decrypts
 * what arrives, so both never initiate at once.
 *
 * This class does no UI; the armored envelopes are opaque strings that the
 * caller posts and reads.
 */
class E2eeConversation(
    private val token: String,
    private val role: String,
    private val store: E2eeStore,
    private val transport: E2eeTransport,
    // Our identity code — carried to the peer only INSIDE an encrypted Sync
    // payload, so each side learns who the other is without sending it in
    // plaintext.
    private val localCode: String? = null,
) {

    /**
     * Any role other than "host" maps to "host" as the peer, and "host" maps to "peer".
     */
    private val peerRole = if (role == "host") "peer" else "host"

    private val peerAddress = SignalProtocolAddress(
        E2eeAddress.aci(token, peerRole),
        E2eeAddress.DEVICE_ID, // Devices aren't modeled.
    )

    private val random = SecureRandom()

    var status: E2eeStatus = E2eeStatus.IDLE
        private set
    var lastDecryptError: String? = null
        private set
    var lastPublishError: String? = null
        private set
    var lastTick: String? = null
        private set

    var remoteIdentity: IdentityKey? = null
        private set
    // The peer's identity CODE, learned from their encrypted Sync. null until
    // the handshake delivers it.
    var peerCode: String? = null
        private set
    private var sentIdentity = false

    private val myIdentity: IdentityKey get() = store.identityKeyPair.publicKey

    /** Idempotently prime keys + publish our bundle to the relay. */
    suspend fun publish() {
        // On success status stays REGISTERING, and tick() moves it on. Any failure leaves
        // UNSUPPORTED.
        status = E2eeStatus.REGISTERING
        try {
            val signedId = ensureSignedPreKey()
            val kyberId = ensureKyberPreKey()
            val oneTimePrekeys = ensureOneTimePreKeys()
            val signed = store.loadSignedPreKey(signedId)
            val kyber = store.loadKyberPreKey(kyberId)
            transport.publishBundle(
                PublishBundleBody(
                    registrationId = store.getLocalRegistrationId(),
                    identityKey = B64Url.encode(myIdentity.serialize()),
                    signedPrekeyId = signedId,
                    signedPrekey = B64Url.encode(signed.keyPair.publicKey.serialize()),
                    signedPrekeySignature = B64Url.encode(signed.signature),
                    oneTimePrekeys = oneTimePrekeys,
                    kyberPrekeyId = kyberId,
                    kyberPrekey = B64Url.encode(kyber.keyPair.publicKey.serialize()),
                    kyberPrekeySignature = B64Url.encode(kyber.signature),
                ),
            )
        } catch (e: Exception) {
            // Any local or transport failure: mark E2EE as unsupported.
            lastPublishError = "${e.javaClass.simpleName}: ${e.message}"
            status = E2eeStatus.UNSUPPORTED
        }
    }

    /**
     * Drive the handshake each poll tick. Only the lower registration id
     * initiates the session.
     */
    suspend fun tick() {
        // UNSUPPORTED halts the handshake until publish() or trustNewIdentity() reassigns status.
        if (status == E2eeStatus.UNSUPPORTED) return
        val info: RemoteInfoWire? = try {
            transport.fetchInfo()
        } catch (e: Exception) {
            lastTick = "fetchInfo error: ${e.message}"
            return
        }
        if (info == null) {
            lastTick = "no info"
            return
        }
        val theirIdentity = IdentityKey(B64Url.decode(info.identityKey))
        val pinned = store.getIdentity(peerAddress)
        // A pin that differs from the advertised key stops the tick before any session work.
        // remoteIdentity still takes the new key so the caller can show its safety number.
        if (pinned != null && pinned != theirIdentity) {
            remoteIdentity = theirIdentity
            status = E2eeStatus.IDENTITY_CHANGED
            lastTick = "identity changed"
            return
        }
        // With no pin yet, the key is taken as advertised. Pinning itself happens in the store
        // during session processing.
        remoteIdentity = theirIdentity
        if (store.containsSession(peerAddress)) {
            status = E2eeStatus.ENCRYPTED
            lastTick = "has session"
            // Sends our identity code once per conversation.
            sendResponderIdentityIfNeeded()
            return
        }
        // This does not downgrade ENCRYPTED, which an incoming Sync may have set before a session
        // was found here.
        if (status != E2eeStatus.ENCRYPTED) status = E2eeStatus.ESTABLISHING
        // When both registration ids are equal, neither side initiates.
        val reg = store.getLocalRegistrationId()
        lastTick = "reg=$reg remote=${info.registrationId}"
        // Race breaker: lower registration id initiates.
        if (reg < info.registrationId) initiateSession()
    }

    private suspend fun initiateSession() {
        val bundleWire: RemoteBundleWire = try {
            transport.fetchBundle()
        } catch (e: Exception) {
            lastDecryptError = "fetchBundle: ${e.message}"
            return
        }
        val bundle = try {
            bundleWire.toPreKeyBundle()
        } catch (e: Exception) {
            lastDecryptError = "toPreKeyBundle: ${e.message}"
            return
        }
        try {
            val builder = SessionBuilder(store, peerAddress)
            builder.process(bundle)
        } catch (e: UntrustedIdentityException) {
            status = E2eeStatus.IDENTITY_CHANGED
            return
        } catch (e: Exception) {
            // Session processing failed (e.g. an invalid key in the bundle).
            // Don't crash the tick loop.
            lastDecryptError = "process: ${e.javaClass.simpleName}: ${e.message}"
            return
        }
        // We just initiated the session (we're the lower registration id).
        // Our identity code rides INSIDE this encrypted Sync, so the peer
        // learns it only once they can decrypt us. Best-effort on the
        // transport: if the send fails, still flip to ENCRYPTED.
        run {
            try {
                // The flag is set before the send, so a failed send is not retried. It also stops
                // sendResponderIdentityIfNeeded from sending a second Sync on later ticks. Unlike
                // the responder path, this Sync goes out even when localCode is null or empty.
                sentIdentity = true
                val ciphertext = encryptInner(InnerPayload.Sync(localCode))
                transport.sendEnvelope(ciphertext)
            } catch (e: Exception) {
                lastDecryptError = "sync send: ${e.javaClass.simpleName}: ${e.message}"
            }
        }
        // This is reached whether or not the Sync send succeeded. Only a process() failure returns
        // early.
        status = E2eeStatus.ENCRYPTED
    }

    private suspend fun sendResponderIdentityIfNeeded() {
        if (sentIdentity) return
        // The flag is set before the null and empty checks, so each instance makes at most one
        // attempt, whatever its outcome.
        sentIdentity = true
        val code = localCode ?: return
        if (code.isEmpty()) return
        try {
            val ciphertext = encryptInner(InnerPayload.Sync(code))
            transport.sendEnvelope(ciphertext)
        } catch (e: Exception) {
            // Best-effort: only record the failure.
            lastDecryptError = "identity send: ${e.javaClass.simpleName}: ${e.message}"
        }
    }

    suspend fun encryptText(text: String): String =
        encryptInner(InnerPayload.Text(text))

    suspend fun encryptMedia(
        dataUrl: String,
        mime: String,
        name: String,
        kind: String,
    ): String = encryptInner(InnerPayload.Media(dataUrl, mime, name, kind))

    private fun encryptInner(payload: InnerPayload): String {
        val cipher = SessionCipher(store, peerAddress)
        val ct = cipher.encrypt(InnerCodec.encode(payload))
        // The wire code 3 marks a PreKeySignalMessage and 1 marks a plain SignalMessage. decrypt()
        // picks the parser from the same codes, so both places must change together.
        val c = if (ct.type == CiphertextMessage.PREKEY_TYPE) 3 else 1
        return Envelope.serialize(
            WireEnvelope(
                v = 1,
                t = "msg",
                id = Envelope.randomId(),
                s = store.getLocalRegistrationId(),
                c = c,
                b = B64Url.encode(ct.serialize()),
            ),
        )
    }

    suspend fun decrypt(raw: String): Decrypted {
        // A malformed envelope, bad base64 or an unknown c code yields Undecryptable(false). Only
        // an untrusted identity yields true.
        val env = Envelope.parse(raw) ?: return Decrypted.Undecryptable(false)
        val bytes = try {
            B64Url.decode(env.b)
        } catch (e: Exception) {
            return Decrypted.Undecryptable(false)
        }
        val plainBytes: ByteArray = try {
            val signalCipher = SessionCipher(store, peerAddress)
            when (env.c) {
                1 -> signalCipher.decrypt(SignalMessage(bytes))
                3 -> signalCipher.decrypt(PreKeySignalMessage(bytes))
                else -> return Decrypted.Undecryptable(false)
            }
        } catch (e: DuplicateMessageException) {
            // Transport redelivered a message we already processed.
            return Decrypted.Duplicate
        } catch (e: UntrustedIdentityException) {
            lastDecryptError = "untrusted identity"
            return Decrypted.Undecryptable(true)
        } catch (e: Exception) {
            // Generic: missing/foreign session, missing prekey, no matching
            // ratchet.
            lastDecryptError = "${e.javaClass.simpleName}: ${e.message}"
            return Decrypted.Undecryptable(false)
        }
        return when (val p = InnerCodec.decode(plainBytes)) {
            null -> Decrypted.Undecryptable(false)
            is InnerPayload.Text -> Decrypted.Text(p.x)
            is InnerPayload.Media -> Decrypted.Media(p.x, p.m, p.n, p.k)
            is InnerPayload.Sync -> {
                // Control message — not user-visible. Mark the handshake
                // complete and remember the peer's identity CODE so the
                // caller can surface it.
                status = E2eeStatus.ENCRYPTED
                // peerCode is stored trimmed and uppercased, and a blank code keeps the previous
                // value. The Sync result still carries the raw code.
                val code = p.code?.trim()?.uppercase()
                if (!code.isNullOrEmpty()) peerCode = code
                Decrypted.Sync(p.code)
            }
        }
    }

    /**
     * Safety number computed from our and the peer's identity keys, or null
     * while the peer's identity is unknown.
     */
    fun safetyNumber(): String? {
        // This is null until a tick has read the peer's identity key, including after an identity
        // change.
        val theirs = remoteIdentity ?: return null
        return SafetyNumber.compute(myIdentity.serialize(), theirs.serialize())
    }

    fun hasSession(): Boolean = store.containsSession(peerAddress)

    /** Continue past an IDENTITY_CHANGED — drop pinned identity + session. */
    fun trustNewIdentity() {
        // Both are removed so the next tick passes the pinned-identity check and, finding no
        // session, builds a new one.
        store.deleteSession(peerAddress)
        store.removeIdentity(peerAddress)
        status = E2eeStatus.ESTABLISHING
    }

    // ---------------- key store priming ----------------

    private fun RemoteBundleWire.toPreKeyBundle(): PreKeyBundle {
        val kid = kyberPrekeyId
        val kkey = kyberPrekey
        val ksig = kyberPrekeySignature
        // A missing Kyber field throws IllegalArgumentException, which initiateSession catches as
        // a toPreKeyBundle error.
        require(kid != null && kkey != null && ksig != null) {
            "peer bundle is missing the Kyber prekey (PQXDH required)"
        }
        // The device id is fixed, to match peerAddress. An absent one-time prekey is passed as
        // id -1 with a null key.
        return PreKeyBundle(
            registrationId,
            E2eeAddress.DEVICE_ID,
            oneTimePrekey?.id ?: -1,
            oneTimePrekey?.let { ECPublicKey(B64Url.decode(it.key)) },
            signedPrekeyId,
            ECPublicKey(B64Url.decode(signedPrekey)),
            B64Url.decode(signedPrekeySignature),
            IdentityKey(B64Url.decode(identityKey)),
            kid,
            KEMPublicKey(B64Url.decode(kkey)),
            B64Url.decode(ksig),
        )
    }

    private fun ensureSignedPreKey(): Int {
        // This is a fixed id. An existing key is kept, so repeated publish() calls republish the
        // same signed prekey.
        val id = 0
        if (!store.containsSignedPreKey(id)) {
            // The signature covers the serialized public key and is made with our identity private
            // key, so the peer can check it against our identity key.
            val kp = ECKeyPair.generate()
            val sig = store.identityKeyPair.privateKey
                .calculateSignature(kp.publicKey.serialize())
            store.storeSignedPreKey(id, SignedPreKeyRecord(id, now(), kp, sig))
        }
        return id
    }

    private fun ensureKyberPreKey(): Int {
        // Singleton id: rotation isn't modeled.
        val id = 0
        if (!store.containsKyberPreKey(id)) {
            val kp = KEMKeyPair.generate(KEMKeyType.KYBER_1024)
            val sig = store.identityKeyPair.privateKey
                .calculateSignature(kp.publicKey.serialize())
            store.storeKyberPreKey(id, KyberPreKeyRecord(id, now(), kp, sig))
        }
        return id
    }

    private fun ensureOneTimePreKeys(): List<PublicPreKeyWire> {
        // Republish every stored one-time prekey, then top up to BATCH_SIZE
        // with freshly generated ones.
        val existing = store.allPreKeyIds()
        // This goes negative when more than BATCH_SIZE keys are stored; coerceAtLeast(0) then
        // skips generation. With 15 stored, 5 are generated and 20 are published.
        val need = BATCH_SIZE - existing.size
        val out = mutableListOf<PublicPreKeyWire>()
        for (pid in existing) {
            out.add(
                PublicPreKeyWire(
                    id = pid,
                    key = B64Url.encode(store.loadPreKey(pid).keyPair.publicKey.serialize()),
                ),
            )
        }
        for (i in 0 until need.coerceAtLeast(0)) {
            // Ids fall in 1..0xFFFFFF: nextInt(0xFFFFFF) gives 0..0xFFFFFE, and the +1 keeps 0 out
            // of the range.
            val pid = random.nextInt(0x1000000 - 1) + 1
            val kp = ECKeyPair.generate()
            store.storePreKey(pid, PreKeyRecord(pid, kp))
            out.add(PublicPreKeyWire(id = pid, key = B64Url.encode(kp.publicKey.serialize())))
        }
        return out
    }

    private fun now(): Long = System.currentTimeMillis()

    private companion object {
        const val BATCH_SIZE = 20
    }
}
