package com.zalsavik.android.core.voice

/**
 * Noise SymmetricState — transcript hash `h` + chaining key `ck` + a CipherState.
 */
internal class SymmetricState(h: ByteArray) {
    var h: ByteArray = h.copyOf()   // transcript hash
    /**
     * The chaining key starts equal to the initial hash, and separate copies keep the two from
     * sharing one array.
     */
    private var ck: ByteArray = h.copyOf()
    private var cipher = NoiseCipher(null)

    fun mixKey(ikm: ByteArray) {
        val out = hkdf(ck, ikm, 2)
        ck = out[0]; cipher = NoiseCipher(out[1])
    }

    fun mixKeyAndHash(ikm: ByteArray) {
        val out = hkdf(ck, ikm, 3)
        ck = out[0]; val tempH = out[1]; cipher = NoiseCipher(out[2])
        h = sha256(h + tempH)
    }

    fun mixHash(data: ByteArray) { h = sha256(h + data) }

    /**
     * Encrypts [plaintext] with the current cipher if it has a key (otherwise passes it
     * through), then mixes the resulting bytes into `h`. Returns the bytes to put on the wire.
     */
    fun encryptAndHash(plaintext: ByteArray): ByteArray {
        // The AD is h before this output is mixed in, so both sides must hash the same bytes in
        // the same order.
        val out = if (cipher.hasKey()) cipher.encryptWithAd(h, plaintext) else plaintext
        mixHash(out)
        return out
    }

    /** Decrypts a wire ciphertext if keyed, then mixes the ciphertext into `h`. */
    fun decryptAndHash(ciphertext: ByteArray): ByteArray {
        val out = if (cipher.hasKey()) cipher.decryptWithAd(h, ciphertext) else ciphertext
        // This hashes the ciphertext, not the plaintext, to match what encryptAndHash mixed in on
        // the sending side.
        mixHash(ciphertext)
        return out
    }

    /** Split into (c_initiatorToResponder, c_responderToInitiator). */
    fun split(): Pair<NoiseCipher, NoiseCipher> {
        val out = hkdf(ck, EMPTY, 2)
        return NoiseCipher(out[0]) to NoiseCipher(out[1])
    }
}
