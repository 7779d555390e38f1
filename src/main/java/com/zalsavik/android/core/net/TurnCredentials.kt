package com.zalsavik.android.core.net

import kotlinx.serialization.Serializable

/** TURN server credentials. */
@Serializable
public data class TurnCredentials(
    val urls: List<String>,
    val username: String,
    val credential: String,
    val expiresAt: Double,
)
