package com.zalsavik.android.core.net

import kotlinx.serialization.Serializable

/**
 * One relay-stream event.
 */
@Serializable
data class RelayEvent(
    val id: Int,
    val kind: String,
    val sender: String,
    val ts: Double,
    val body: String? = null,
    val ref: Int? = null,
    val status: String? = null,
    val typing: Boolean? = null,
    val reason: String? = null,
)
