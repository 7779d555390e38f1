/*
 * Immutable call-leg parameters; protocolVersion is 1 when not given.
 */
package com.zalsavik.android.core.voice

data class HandshakeContext(
    val voiceLinkId: String,
    val expiresAt: Long,
    val protocolVersion: Int = 1,
)
