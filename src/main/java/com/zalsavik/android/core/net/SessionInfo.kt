package com.zalsavik.android.core.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Session status with snake_case wire names for the timestamps and connection flags. */
@Serializable
data class SessionInfo(
    val token: String,
    @SerialName("created_at") val createdAt: Double,
    @SerialName("expires_at") val expiresAt: Double,
    @SerialName("host_connected") val hostConnected: Boolean,
    @SerialName("peer_connected") val peerConnected: Boolean,
    val closed: Boolean,
    val occupancy: Int,
    val expired: Boolean,
)
