/*
 * Serializable holder for a token string and a Double expiry value.
 */
package com.zalsavik.android.core.net

import kotlinx.serialization.Serializable

@Serializable
data class PotpChatStart(
    val token: String,
    val expiresAt: Double,
)
