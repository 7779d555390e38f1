/*
 * Serializable join result whose snake_case payload keys map onto camelCase properties through
 * SerialName.
 */
package com.zalsavik.android.core.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * expiresAt decodes as a Double, so fractional numbers in the payload are accepted.
 */
@Serializable
data class JoinResult(
    val role: String,
    @SerialName("is_peer") val isPeer: Boolean,
    @SerialName("expires_at") val expiresAt: Double,
    @SerialName("host_present") val hostPresent: Boolean,
)
