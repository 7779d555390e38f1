package com.zalsavik.android.core.chat

import kotlinx.serialization.Serializable

/**
 * Property names serve as encoded keys, so renaming one breaks decoding of previously stored
 * messages.
 */
@Serializable
data class StoredMessage(
    val id: String,
    val direction: String,
    val text: String,
    val ts: Double,
    var tick: String,
    /**
     * Optional server-assigned id; null when absent, and omitted from the
     * encoded form unless defaults are encoded.
     */
    val serverId: Int? = null,
)
