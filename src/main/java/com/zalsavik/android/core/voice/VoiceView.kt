package com.zalsavik.android.core.voice

/** Immutable view state of a voice call. */
data class VoiceView(
    val state: VoiceState = VoiceState.IDLE,
    val otp: String? = null,
    val peerCode: String? = null,
    val expiresAt: Long = 0,
    val muted: Boolean = false,
    val speakerOn: Boolean = false,
    val endReason: String? = null,
    val connectedAt: Long = 0,
    val hostPresent: Boolean = true,
)
