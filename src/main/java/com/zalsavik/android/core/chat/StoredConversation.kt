package com.zalsavik.android.core.chat

import kotlinx.serialization.Serializable

/**
 * Local per-chat-code conversation log.
 */
@Serializable
data class StoredConversation(
    val code: String,
    var updatedAt: Double,
    var messages: List<StoredMessage>,
)
