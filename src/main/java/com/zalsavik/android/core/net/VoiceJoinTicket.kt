package com.zalsavik.android.core.net

import kotlinx.serialization.Serializable

/** A voice join ticket and its expiry time. */
@Serializable
public data class VoiceJoinTicket(
    val ticket: String,
    val expiresAt: Double,
)
