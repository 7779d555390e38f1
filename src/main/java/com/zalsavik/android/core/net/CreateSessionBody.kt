/*
 * Serializable payload pairing a token with an integer lifetime keyed ttl_seconds.
 */
package com.zalsavik.android.core.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateSessionBody(
    val token: String,
    @SerialName("ttl_seconds") val ttlSeconds: Int,
)
