/*
 * Holds this device's TURN provider choice plus settings for both providers, and derives from them
 * either a Cloudflare request body or coturn credentials built on the device.
 */
package com.zalsavik.android.core.voice

import com.zalsavik.android.core.net.TurnCredentials

/**
 * This device's selected TURN provider and its settings.
 */
data class TurnProfile(
    val provider: TurnProvider = TurnProvider.Cloudflare,
    val cloudflareKeyId: String = "",
    val cloudflareApiToken: String = "",
    val coturnUrls: String = "",
    val coturnAuthMode: CoturnAuthMode = CoturnAuthMode.Secret,
    val coturnSharedSecret: String = "",
    val coturnUsername: String = "",
    val coturnPassword: String = "",
) {
    /**
     * Returns null unless both key id and token are non-blank after trimming, and the map carries
     * the trimmed values.
     */
    fun cloudflareBody(): Map<String, String>? {
        val keyId = cloudflareKeyId.trim()
        val token = cloudflareApiToken.trim()
        if (keyId.isEmpty() || token.isEmpty()) return null
        return mapOf("provider" to "cloudflare", "keyId" to keyId, "apiToken" to token)
    }

    /**
     * Any auth mode other than Static is passed as "secret", only the username is trimmed, and the
     * default time is in Unix seconds.
     */
    fun localCoturnCredentials(
        nowSeconds: Long = System.currentTimeMillis() / 1000L,
    ): TurnCredentials? = CoturnCredentials.build(
        CoturnCredentials.cleanUrls(coturnUrls),
        if (coturnAuthMode == CoturnAuthMode.Static) "static" else "secret",
        coturnSharedSecret,
        coturnUsername.trim(),
        coturnPassword,
        nowSeconds,
    )
}
