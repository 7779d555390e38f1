/*
 * Serializable otp string with its OtpKind and a Double expiry keyed expires_at.
 */
package com.zalsavik.android.core.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreatedOtp(
    val otp: String,
    val kind: OtpKind,
    @SerialName("expires_at") val expiresAt: Double,
)
