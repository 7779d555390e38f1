package com.zalsavik.android.core.voice

import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Noise CipherState over AES-256-GCM: a 32-byte key (null until keyed) and a 64-bit message
 * counter that is the nonce. Both sides count the frames of one direction, so frames must be
 * opened in the order they were sealed.
 */
class NoiseCipher(private val key: ByteArray?) {
    private var n = 0L

    fun hasKey(): Boolean = key != null

    /** Seals [plaintext] with [ad] under the next nonce (ciphertext + 16-byte tag). */
    @Synchronized
    fun encryptWithAd(ad: ByteArray, plaintext: ByteArray): ByteArray {
        // Without a key Noise passes the plaintext through unchanged.
        val k = key ?: return plaintext
        val out = aesGcm(Cipher.ENCRYPT_MODE, k, ad, plaintext)
        n++
        return out
    }

    /**
     * Opens [ciphertext] with [ad] under the next nonce. A failed tag throws [HandshakeError] and
     * leaves the counter as it was.
     */
    @Synchronized
    fun decryptWithAd(ad: ByteArray, ciphertext: ByteArray): ByteArray {
        val k = key ?: return ciphertext
        val out = try {
            aesGcm(Cipher.DECRYPT_MODE, k, ad, ciphertext)
        } catch (e: GeneralSecurityException) {
            throw HandshakeError("decrypt failed")
        }
        n++
        return out
    }

    private fun aesGcm(mode: Int, k: ByteArray, ad: ByteArray, input: ByteArray): ByteArray {
        // Noise AESGCM nonce: 32 zero bits, then the counter as a big-endian 64-bit integer.
        val nonce = ByteBuffer.allocate(12).putInt(0).putLong(n).array()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(mode, SecretKeySpec(k, "AES"), GCMParameterSpec(128, nonce))
        cipher.updateAAD(ad)
        return cipher.doFinal(input)
    }
}
