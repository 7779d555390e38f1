package com.zalsavik.android.core.net

import kotlinx.serialization.Serializable

/** Only [action] is required; the other fields default to null. */
@Serializable
data class PotpEventPayload(
    val action: String,
    val token: String? = null,
    val voiceLinkId: String? = null,
    val hostTicket: String? = null,
    val secret: String? = null,
    val expiresAt: Double? = null,
    val sealed: String? = null,
)
