/*
 * Serializable voice start data; no field has a default, so each must be present.
 */
package com.zalsavik.android.core.net

import kotlinx.serialization.Serializable

@Serializable
data class PotpVoiceStart(
    val voiceLinkId: String,
    val secret: String,
    val peerTicket: String,
    val expiresAt: Double,
)
