package com.zalsavik.android.core.net

import kotlinx.serialization.Serializable

/** Status of a voice link. */
@Serializable
data class VoiceLinkStatus(
    val voiceLinkId: String,
    val state: String,
    val expiresAt: Double,
    val hostPresent: Boolean = true,
    val joinable: Boolean = false,
)
