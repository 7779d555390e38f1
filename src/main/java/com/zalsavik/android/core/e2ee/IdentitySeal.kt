package com.zalsavik.android.core.e2ee

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.ecc.ECKeyPair
import org.signal.libsignal.protocol.ecc.ECPrivateKey
import org.signal.libsignal.protocol.ecc.ECPublicKey

/**
 * Seals a chat code to a peer's long-term identity public key, so it needs no prior session;
 * only the identity private key can open it.
 */
object IdentitySeal {
    private const val VERSION: Byte = 1
    private const val NONCE_LEN = 12
    private const val TAG_LEN = 16
    private const val PUB_LEN = 32

    /** HKDF `info` for domain separation (raw UTF-8). */
    private val INFO = "vaultline.example:potp-chat-identity:v1".toByteArray(Charsets.UTF_8)

    /**
     * Seal [code] so only the holder of [recipientIdentityPub]'s private key can read it. Returns a single
     * base64url string (a fresh random ephemeral key is generated per call).
     */
    fun seal(code: String, recipientIdentityPub: IdentityKey): String {
        // A fresh ephemeral key per call means sealing the same code twice gives different
        // outputs.
        val eph = ECKeyPair.generate()
        val ephRaw = rawPublicKey(eph.publicKey)

        val shared = eph.privateKey.calculateAgreement(recipientIdentityPub.publicKey)
        val key = hkdf32(shared, INFO)
        val nonce = ByteArray(NONCE_LEN).also { SecureRandom().nextBytes(it) }
        // The version and ephemeral key are bound as AAD, so altering either in the blob fails the
        // tag check.
        val aad = byteArrayOf(VERSION) + ephRaw

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        cipher.updateAAD(aad)
        // doFinal returns ciphertext||tag (tag appended).
        val cipherOut = cipher.doFinal(code.toByteArray(Charsets.UTF_8))

        // Layout: version byte, 32-byte ephemeral key, 12-byte nonce, ciphertext, 16-byte tag. A
        // 5-byte code gives 1+32+12+5+16 = 66 bytes.
        val out = byteArrayOf(VERSION) + ephRaw + nonce + cipherOut
        return B64Url.encode(out)
    }

    /** Open a sealed code with our long-term identity private key, or `null` if it is malformed/forged. */
    fun open(blob: String, recipientIdentityPriv: ECPrivateKey): String? {
        // Malformed base64 returns null instead of throwing.
        val raw = try { B64Url.decode(blob) } catch (_: Exception) { return null }
        val headerLen = 1 + PUB_LEN + NONCE_LEN
        // The minimum is 61 bytes: a 45-byte header plus the tag, which is what an empty code
        // produces.
        if (raw.size < headerLen + TAG_LEN) return null
        if (raw[0] != VERSION) return null

        val ephRaw = raw.copyOfRange(1, 1 + PUB_LEN)
        val nonce = raw.copyOfRange(1 + PUB_LEN, headerLen)
        val cipherAndTag = raw.copyOfRange(headerLen, raw.size)

        return try {
            val shared = recipientIdentityPriv.calculateAgreement(publicKeyFromRaw(ephRaw))
            val key = hkdf32(shared, INFO)
            val aad = byteArrayOf(VERSION) + ephRaw
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            cipher.updateAAD(aad)
            val plain = cipher.doFinal(cipherAndTag)
            plain.toString(Charsets.UTF_8)
        } catch (_: Exception) {
            // A bad key, a tag mismatch and invalid UTF-8 handling all end here as null.
            null
        }
    }

    /** Raw 32-byte Curve25519 public key, without the 0x05 type byte. */
    private fun rawPublicKey(pub: ECPublicKey): ByteArray {
        val ser = pub.serialize()
        // A 33-byte serialization drops its leading type byte; any other length passes through
        // unchanged.
        return if (ser.size == 33) ser.copyOfRange(1, 33) else ser
    }

    /**
     * Rebuild an [ECPublicKey] from a 32-byte raw Curve25519 key by prepending the 0x05 type byte.
     */
    private fun publicKeyFromRaw(raw: ByteArray): ECPublicKey {
        // Only a 32-byte input gets the type byte; open always passes exactly 32 bytes.
        val framed = if (raw.size == PUB_LEN) byteArrayOf(0x05) + raw else raw
        return ECPublicKey(framed)
    }

    /**
     * HKDF (RFC 5869) over HMAC-SHA256 with an all-zero salt, deriving a 32-byte AES-256 key.
     */
    private fun hkdf32(ikm: ByteArray, info: ByteArray): ByteArray {
        val hash = "HmacSHA256"
        val prk = Mac.getInstance(hash).run {
            init(SecretKeySpec(ByteArray(32), hash)) // empty salt == 32 zero bytes for HMAC-SHA256
            doFinal(ikm)
        }
        // Expand: concatenate blocks T(1), T(2), ... until 32 bytes, then take the first 32.
        var okm = ByteArray(0)
        var previous = ByteArray(0)
        var counter = 1
        while (okm.size < 32) {
            previous = Mac.getInstance(hash).run {
                init(SecretKeySpec(prk, hash))
                update(previous)
                update(info)
                // The counter starts at 1 and is fed as a single byte, which fits because the loop
                // needs few blocks.
                update(counter.toByte())
                doFinal()
            }
            okm += previous
            counter++
        }
        // One HMAC-SHA256 block is 32 bytes, so the loop runs once and copyOf trims nothing.
        return okm.copyOf(32)
    }
}
