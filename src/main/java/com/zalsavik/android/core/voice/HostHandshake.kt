package com.zalsavik.android.core.voice

import com.zalsavik.android.core.e2ee.B64Url
import org.signal.libsignal.protocol.ecc.ECKeyPair
import org.signal.libsignal.protocol.ecc.ECPrivateKey
import org.signal.libsignal.protocol.ecc.ECPublicKey

/**
 * The host side of one Noise call leg.
 *
 * The host consumes a [JoinMessage] (msg1 + auth proof), completes the handshake
 * via [accept], then produces the encrypted identity confirmation and verifies
 * the peer's, yielding the directional [cipherRecv]/[cipherSend] and the
 * [transcriptHash].
 *
 * Usage:
 *   val hs = HostHandshake.fromJoin(secret, ctx, join)  // throws HandshakeError if proof invalid
 *   val msg2 = hs.accept()                               // appends msg2, derives cipherRecv/cipherSend
 *   val confirm = hs.buildConfirmation(...)              // encrypted signed payload
 *   val peer = hs.verifyPeerConfirmation(b64)            // throws HandshakeError on failure
 *   hs.cipherRecv, hs.cipherSend, hs.transcriptHash
 */
class HostHandshake private constructor(
    private val ctx: HandshakeContext,
    private val state: SymmetricState,
    private val peerEphemeral: ByteArray,
) {
    var cipherRecv: NoiseCipher? = null
        private set
    var cipherSend: NoiseCipher? = null
        private set
    var transcriptHash: ByteArray? = null
        private set
    private var accepted = false

    /** Complete the handshake by appending msg2. Returns msg2 base64url. */
    fun accept(ephemeral: ECKeyPair? = null): String {
        // The flag is set before any work, so an accept that fails partway still cannot run again
        // on the same state.
        if (accepted) throw HandshakeError("duplicate accept")
        accepted = true
        val kp = ephemeral ?: ECKeyPair.generate()
        // The token order (e, then ee) must mirror the joiner's processing, or the keys diverge.
        writeEToken(state, rawPublicKey(kp.publicKey))   // -> e
        state.mixKey(dh(kp.privateKey, peerEphemeral))   // -> ee
        val tag2 = state.encryptAndHash(EMPTY)         // (empty payload)
        // msg2 is the 32-byte public key followed by the tag over the empty payload.
        val msg2 = rawPublicKey(kp.publicKey) + tag2
        val split = state.split()
        // The host receives on the first cipher, so the joiner must send on it.
        cipherRecv = split.first
        cipherSend = split.second
        // This is a copy, so later changes to state.h leave the recorded transcript hash
        // unchanged.
        transcriptHash = state.h.copyOf()
        return B64Url.encode(msg2)
    }

    /** Build the encrypted, identity-signed host confirmation. Returns base64url. */
    fun buildConfirmation(
        registrationId: Int,
        identityPriv: ECPrivateKey,
        identityPub: ECPublicKey,
        code: String?,
    ): String {
        val send = cipherSend ?: throw HandshakeError("handshake incomplete")
        val hash = transcriptHash ?: throw HandshakeError("handshake incomplete")
        val inner = buildConfirmedPayload(
            registrationId, identityPriv, identityPub,
            "host", ctx, hash, code,
        )
        // Associated data is empty; the transcript hash is bound inside the signed payload
        // instead.
        return B64Url.encode(send.encryptWithAd(EMPTY, inner))
    }

    /** Verify the peer's encrypted confirmation; returns the confirmed identity. */
    fun verifyPeerConfirmation(ciphertextB64: String): String {
        val recv = cipherRecv ?: throw HandshakeError("handshake incomplete")
        val hash = transcriptHash ?: throw HandshakeError("handshake incomplete")
        return verifyConfirmedPayload(
            recv.decryptWithAd(EMPTY, B64Url.decode(ciphertextB64)),
            "peer", ctx, hash,
        )
    }

    companion object {
        /**
         * Verify the join proof + process msg1. Throws HandshakeError on a bad proof
         * or malformed msg1.
         */
        fun fromJoin(secret: ByteArray, ctx: HandshakeContext, join: JoinMessage): HostHandshake {
            val msg1 = B64Url.decode(join.msg1)
            val proof = B64Url.decode(join.proof)
            // The proof covers secret, context, msg1 and nonce, so altering any of them fails the
            // comparison.
            val expected = computeProof(secret, ctx, msg1, B64Url.decode(join.nonce))
            if (!expected.contentEquals(proof)) throw HandshakeError("join proof failed")

            // 32-byte ephemeral key followed by a 16-byte tag
            if (msg1.size != 48) throw HandshakeError("malformed msg1")

            // Prologue, then psk, then e must match the joiner's order exactly.
            val state = newSymmetricState()
            state.mixHash(buildPrologue(ctx))
            state.mixKeyAndHash(secret)                 // <- psk
            val peerEph = msg1.copyOfRange(0, 32)
            writeEToken(state, peerEph)                  // <- e
            // Authenticates everything mixed so far; a wrong secret or context fails here.
            state.decryptAndHash(msg1.copyOfRange(32, msg1.size)) // read empty payload

            return HostHandshake(ctx, state, peerEph)
        }
    }
}
