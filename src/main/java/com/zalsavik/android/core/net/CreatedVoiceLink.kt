/*
 * Serializable record of a created voice link: its id, otp, expiry as a Double, and host ticket.
 */
package com.zalsavik.android.core.net

import kotlinx.serialization.Serializable

@Serializable
data class CreatedVoiceLink(
    val voiceLinkId: String,
    val otp: String,
    val expiresAt: Double,
    val hostTicket: String,
)
