package com.zalsavik.android.core.voice

import com.zalsavik.android.core.e2ee.B64Url
import org.signal.libsignal.protocol.ecc.ECKeyPair
import org.signal.libsignal.protocol.ecc.ECPrivateKey
import org.signal.libsignal.protocol.ecc.ECPublicKey
import java.security.SecureRandom

/**
 * Peer-side client for the handshake. Sends the join message, consumes the host's reply and
 * exchanges signed confirmations over the derived transport ciphers.
 */
class PeerHandshake private constructor(
    private val ctx: HandshakeContext,
    private val state: SymmetricState,
    private val ephemeral: ECKeyPair,
    private val nonce: ByteArray,
) {
    /**
     * Both ciphers and transcriptHash stay null until receiveMsg2 completes, and the confirmation
     * methods refuse to run before then.
     */
    var cipherSend: NoiseCipher? = null
        private set
    var cipherRecv: NoiseCipher? = null
        private set
    var transcriptHash: ByteArray? = null
        private set
    private var splitDone = false

    companion object {
        /**
         * Build the join-request message: mixHash(prologue of [ctx]), mixKeyAndHash([secret]),
         * one → token `e`, then an empty payload, plus a proof over the message and nonce.
         */
        fun createJoin(
            secret: ByteArray,
            ctx: HandshakeContext,
            ephemeral: ECKeyPair? = null,
            fixedNonce: ByteArray? = null,
        ): Pair<PeerHandshake, JoinMessage> {
            val state = newSymmetricState()
            state.mixHash(buildPrologue(ctx))
            // This keys the cipher from the secret before the first payload, so the empty payload
            // below goes out encrypted rather than as zero bytes.
            state.mixKeyAndHash(secret)
            val ephemeralKey = ephemeral ?: ECKeyPair.generate()
            // one: -> e ; payload
            writeEToken(state, rawPublicKey(ephemeralKey.publicKey))
            val msg1 = rawPublicKey(ephemeralKey.publicKey) + state.encryptAndHash(EMPTY)
            // This is a random 16-byte nonce unless the caller fixes one, and the proof binds both
            // msg1 and this nonce.
            val nonce = fixedNonce ?: ByteArray(16).also { SecureRandom().nextBytes(it) }
            val proof = computeProof(secret, ctx, msg1, nonce)
            val pending = PeerHandshake(ctx, state, ephemeralKey, nonce)
            val join = JoinMessage(
                B64Url.encode(msg1), B64Url.encode(proof),
                B64Url.encode(nonce), ctx.expiresAt,
            )
            return pending to join
        }
    }

    /** two: <- e ; ee ; payload(). Derives the transport ciphers + transcript hash. */
    @Throws(HandshakeError::class)
    fun receiveMsg2(msg2B64: String) {
        // A second msg2 would mix more data into the same state and replace the ciphers and
        // transcript, so it is rejected.
        if (splitDone) throw HandshakeError("duplicate msg2")
        val msg2 = B64Url.decode(msg2B64)
        // The message must be exactly 48 bytes: the responder's 32-byte raw ephemeral key, then 16
        // bytes of encrypted empty payload.
        if (msg2.size != 48) throw HandshakeError("malformed msg2")
        val eResp = msg2.copyOfRange(0, 32)
        val enc = msg2.copyOfRange(32, 48)
        writeEToken(state, eResp)                                          // <- e
        state.mixKey(dh(ephemeral.privateKey, eResp))                     // ee (init e, resp e)
        state.decryptAndHash(enc)                                         // payload() (empty, AEAD-checked)
        val (send, recv) = state.split()
        cipherSend = send                                                 // initiator->responder
        cipherRecv = recv
        // This is a copy, so the exposed transcript hash is not the state's own array.
        transcriptHash = state.h.copyOf()
        splitDone = true
    }

    /** Build the peer's confirmation frame, encrypted with empty AD. */
    @Throws(HandshakeError::class)
    fun buildConfirmation(
        registrationId: Int,
        identityPriv: ECPrivateKey,
        identityPub: ECPublicKey,
        code: String?,
    ): String {
        val c = cipherSend ?: throw HandshakeError("handshake incomplete")
        val t = transcriptHash ?: throw HandshakeError("handshake incomplete")
        val plain = buildConfirmedPayload(registrationId, identityPriv, identityPub,
            "peer", ctx, t, code)
        return B64Url.encode(c.encryptWithAd(EMPTY, plain))
    }

    /** Verify the host's confirmation frame against subject "host". */
    @Throws(HandshakeError::class)
    fun verifyHostConfirmation(ciphertextB64: String) {
        val c = cipherRecv ?: throw HandshakeError("handshake incomplete")
        val t = transcriptHash ?: throw HandshakeError("handshake incomplete")
        // Transport-phase frames use empty AD.
        val plain = c.decryptWithAd(EMPTY, B64Url.decode(ciphertextB64))
        verifyConfirmedPayload(plain, "host", ctx, t)
    }
}
