package com.zalsavik.android.core.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A resolved one-time code. ref is the chat session token or the voice link id; secret is only
 * set for voice codes and defaults to null when absent.
 */
@Serializable
data class OtpInfo(
    val otp: String,
    val kind: OtpKind,
    val ref: String,
    val secret: String? = null,
    @SerialName("expires_at") val expiresAt: Double,
)
