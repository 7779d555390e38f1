package com.zalsavik.android.core.voice

/**
 * The peer's join request as sent in voice.join.request: msg1, the proof over it and the proof
 * nonce (all base64url), and the link's expiry in seconds.
 */
data class JoinMessage(
    val msg1: String,
    val proof: String,
    val nonce: String,
    val expiresAt: Long,
)
