/*
 * Checks the permanent-code rules without a backend: IdentitySeal's seal and open,
 * ChatIdentitySeal's checks before sealing a caller's code to the owner and after the owner opens
 * it, and PotpCodes' own-code matching. Each test instance generates one owner key pair and seals
 * to its public key.
 */
package com.zalsavik.android.core

import com.zalsavik.android.core.e2ee.B64Url
import com.zalsavik.android.core.e2ee.IdentitySeal
import com.zalsavik.android.core.net.PotpResolve
import com.zalsavik.android.core.potp.ChatIdentitySeal
import com.zalsavik.android.core.potp.PotpCodes
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.signal.libsignal.protocol.IdentityKeyPair

/** The rules a permanent-code chat rests on: sealing the caller's code to the owner's identity, and own-code checks. */
class PotpRulesTest {
    private val owner = IdentityKeyPair.generate()
    private val ownerKey = B64Url.encode(owner.publicKey.serialize())

    /**
     * Flips the lowest bit of the decoded byte at index and re-encodes, so the blob differs in
     * that byte alone.
     */
    private fun tampered(blob: String, index: Int) =
        B64Url.encode(B64Url.decode(blob).also { it[index] = (it[index].toInt() xor 1).toByte() })

    @Test
    fun identitySealOpensOnlyWithTheRecipientsKeyAndUntouched() {
        val blob = IdentitySeal.seal("K4821", owner.publicKey)
        assertEquals("K4821", IdentitySeal.open(blob, owner.privateKey))
        // Sealing the same code twice gives different blobs, so each seal carries fresh
        // randomness.
        assertNotEquals(blob, IdentitySeal.seal("K4821", owner.publicKey))
        assertNull(IdentitySeal.open(blob, IdentityKeyPair.generate().privateKey))
        // Version byte, ephemeral key, nonce, ciphertext and tag each break the seal.
        for (i in listOf(0, 5, 40, 46, 60)) assertNull("byte $i", IdentitySeal.open(tampered(blob, i), owner.privateKey))
        // A blob cut to its first 60 bytes fails as well.
        assertNull(IdentitySeal.open(B64Url.encode(B64Url.decode(blob).copyOf(60)), owner.privateKey))
        assertNull(IdentitySeal.open("not*base64", owner.privateKey))
    }

    @Test
    fun theCallersCodeIsSealedOnlyToAKeyMatchingTheResolvedDeviceHash() = runBlocking {
        // The resolved device hash is the SHA-256 hex of the owner's encoded public key; sealing
        // goes ahead only when the key hashes to it.
        val hash = Token.sha256Hex(ownerKey)
        val sealed = ChatIdentitySeal.callerSealedCode("K4821", ownerKey, hash)
        assertEquals("K4821", IdentitySeal.open(sealed!!, owner.privateKey))
        assertNull(ChatIdentitySeal.callerSealedCode("K4821", ownerKey, Token.sha256Hex("someone else")))
        // An empty key is refused even though its hash matches.
        assertNull(ChatIdentitySeal.callerSealedCode("K4821", "", Token.sha256Hex("")))
        assertNull(ChatIdentitySeal.callerSealedCode("K4821", ownerKey, null))
        assertNull(ChatIdentitySeal.callerSealedCode("not a code", ownerKey, hash))
        assertNull(ChatIdentitySeal.callerSealedCode(null, ownerKey, hash))
        val garbage = B64Url.encode(ByteArray(33) { 7 })
        // Thirty-three identical bytes hash correctly but are no usable public key, so nothing is
        // sealed.
        assertNull(ChatIdentitySeal.callerSealedCode("K4821", garbage, Token.sha256Hex(garbage)))

        var asked: String? = null
        // The lambda plays the resolve call: it records what it is asked for and answers with the
        // owner's key and hash.
        val body = ChatIdentitySeal.sealedBodyFor("m1234", "K4821") { asked = it; PotpResolve("chat", 0.0, ownerKey, hash) }
        // The resolver is asked with the client hash of the upper-cased target code, not with the
        // raw input.
        assertEquals(Token.clientHash("M1234"), asked)
        assertEquals("K4821", IdentitySeal.open(body!!, owner.privateKey))
        // A resolver that throws gives null rather than an exception.
        assertNull(ChatIdentitySeal.sealedBodyFor("M1234", "K4821") { error("offline") })
        assertNull(ChatIdentitySeal.sealedBodyFor(null, "K4821") { PotpResolve("chat", 0.0, ownerKey, hash) })
    }

    @Test
    fun theOwnerOpensANormalisedCallerCodeButNeverItsOwnOrAMalformedOne() {
        val open = { code: String -> ChatIdentitySeal.openCallerCode(IdentitySeal.seal(code, owner.publicKey), owner.privateKey, "V1111", "C2222") }
        // Whitespace and case are normalised before the caller's code is returned.
        assertEquals("K4821", open(" k4821\n"))
        // A caller code equal to either of the owner's own codes, in any case, is refused.
        assertNull(open("C2222"))
        assertNull(open("v1111"))
        assertNull(open("HELLO"))
        assertNull(ChatIdentitySeal.openCallerCode(null, owner.privateKey, "V1111", "C2222"))
        assertNull(ChatIdentitySeal.openCallerCode("AAAA", owner.privateKey, "V1111", "C2222"))
    }

    @Test
    fun ownCodesMatchTrimmedAndCaseInsensitivelyAndTheOwnChatCodeMustBeValid() {
        // A match with either own code is enough; both sides are trimmed and case is ignored.
        assertTrue(PotpCodes.isOwn(" k4821 ", "K4821", null))
        assertTrue(PotpCodes.isOwn("c2222", null, " C2222"))
        assertFalse(PotpCodes.isOwn("K4821", null, null))
        assertFalse(PotpCodes.isOwn("K4821", "K4822", "C2222"))
        assertEquals("K4821", PotpCodes.ownChatCode(" k4821 "))
        assertNull(PotpCodes.ownChatCode("B1234"))
        assertNull(PotpCodes.ownChatCode(null))
    }
}
