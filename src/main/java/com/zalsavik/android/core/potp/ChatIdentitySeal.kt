package com.zalsavik.android.core.potp

import com.zalsavik.android.core.Token
import com.zalsavik.android.core.e2ee.B64Url
import com.zalsavik.android.core.e2ee.IdentitySeal
import com.zalsavik.android.core.net.PotpResolve
import java.security.NoSuchAlgorithmException
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.ecc.ECPrivateKey

/**
 * Identity-seal plumbing for an inbound chat invite.
 */
object ChatIdentitySeal {

    /**
     * Display name for an inbound chat invite: the caller's code if known, otherwise the fixed
     * `"Unknown caller"` sentinel.
     */
    fun inviteDisplayCode(callerCode: String?): String = callerCode ?: "Unknown caller"

    /**
     * Build the sealed caller-code body: resolve the peer's identity by code, verify the key,
     * and seal our own code to it. Null if the resolve fails or [callerSealedCode] rejects the
     * inputs.
     */
    @Throws(NoSuchAlgorithmException::class)
    suspend fun sealedBodyFor(
        peerCode: String?,
        ownCode: String?,
        resolve: suspend (clientHash: String) -> PotpResolve,
    ): String? {
        // Any exception from hashing the peer code ends the attempt with null rather than
        // propagating.
        val clientHash = try {
            Token.clientHash(peerCode ?: return null)
        } catch (e: Exception) {
            return null
        }
        // A throwing resolver is treated like an unresolved peer: null, never a partial result.
        val resolved = try { resolve(clientHash) } catch (e: Exception) { return null }
        return callerSealedCode(ownCode, resolved.identityKey, resolved.deviceHash)
    }

    /**
     * Seal our own code to an already-resolved identity key, requiring `SHA256(identity_key)`
     * to match the resolved device hash. Null on any mismatch or an absent/malformed input.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun callerSealedCode(
        ownCode: String?,
        resolvedKey: String?,
        resolvedHash: String?,
    ): String? {
        if (ownCode == null || !Token.isValid(ownCode)) return null
        // An empty key is refused before hashing, as is a missing device hash.
        if (resolvedKey.isNullOrEmpty() || resolvedHash == null) return null
        // The key we seal to must hash to the resolved device hash.
        if (Token.sha256Hex(resolvedKey) != resolvedHash) return null
        return try {
            // The hash check above runs on the encoded string; decode, key parse or seal failures
            // still map to null.
            val recipientIdentity = IdentityKey(B64Url.decode(resolvedKey))
            IdentitySeal.seal(ownCode, recipientIdentity)
        } catch (e: Exception) { null }
    }

    /**
     * Open a sealed caller code with our identity private key. Null on a blob that can't be
     * opened, an invalid code, or one of our own codes.
     */
    fun openCallerCode(
        blob: String?,
        identityPriv: ECPrivateKey,
        ownVoiceCode: String?,
        ownChatCode: String?,
    ): String? {
        if (blob == null) return null
        val opened = IdentitySeal.open(blob, identityPriv) ?: return null
        // Normalised before validation and the own-code check, e.g. " ab12\n" becomes "AB12".
        val code = opened.trim().uppercase()
        if (!Token.isValid(code)) return null
        // Never accept one of our own codes.
        if (PotpCodes.isOwn(code, ownVoiceCode, ownChatCode)) return null
        return code
    }
}
