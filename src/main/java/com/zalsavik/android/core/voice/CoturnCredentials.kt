package com.zalsavik.android.core.voice

import com.zalsavik.android.core.net.TurnCredentials
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * coturn TURN REST credential derivation. Short-lived TURN creds come from the
 * shared TURN secret:
 *   username   = "<expiry-unix-seconds>:<subject>"
 *   credential = base64( HMAC-SHA1(secret, username) )
 * (RFC 5766 / coturn TURN REST API).
 */
object CoturnCredentials {

    const val SUBJECT = "zalsavik"
    const val TTL_SECONDS = 3600L

    /** Build TURN credentials valid for TTL_SECONDS; null if nothing to mint. */
    fun build(
        urls: List<String>,
        authMode: String,
        sharedSecret: String,
        username: String,
        password: String,
        nowSeconds: Long,
    ): TurnCredentials? {
        // Non-TURN entries such as stun: URLs are dropped. If none remain, there is nothing to
        // mint and the result is null.
        val clean = urls.map { it.trim() }.filter { it.startsWith("turn:") || it.startsWith("turns:") }
        if (clean.isEmpty()) return null
        // Example: nowSeconds 1000 gives expiry 4600.0 and REST username "4600:zalsavik".
        val expiry = (nowSeconds + TTL_SECONDS).toDouble()
        // Only the exact string "static" selects static credentials. Any other value uses the
        // shared secret.
        return if (authMode == "static") {
            if (username.isEmpty() || password.isEmpty()) return null
            TurnCredentials(clean, username, password, expiry)
        } else {
            if (sharedSecret.isEmpty()) return null
            val user = "${expiry.toLong()}:$SUBJECT"
            // If HMAC derivation fails, build() returns null rather than partial credentials.
            TurnCredentials(clean, user, restCredential(sharedSecret, user) ?: return null, expiry)
        }
    }

    /** Split a pasted list on newlines/commas, keep only turn:/turns: lines. */
    fun cleanUrls(raw: String): List<String> = raw
        .split('\n', ',')
        .map { it.trim() }
        .filter { it.startsWith("turn:") || it.startsWith("turns:") }

    /** Deterministic coturn REST-API credential for `username`. */
    fun restCredential(secret: String, username: String): String? {
        // An empty secret cannot key the HMAC, so null is returned up front.
        if (secret.isEmpty()) return null
        return try {
            val mac = Mac.getInstance("HmacSHA1")
            mac.init(SecretKeySpec(secret.toByteArray(Charsets.UTF_8), "HmacSHA1"))
            Base64.getEncoder().encodeToString(mac.doFinal(username.toByteArray(Charsets.UTF_8)))
        } catch (e: Exception) {
            null
        }
    }
}
