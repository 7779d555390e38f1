/*
 * One chat message, defaulting to a random UUID id, a current epoch-millis timestamp and a "sent"
 * tick.
 */
package com.zalsavik.android.core.chat

import java.util.UUID

data class ChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val direction: String,
    val text: String,
    val timestamp: Long = System.currentTimeMillis(),
    val tick: String = "sent",
    val serverId: Int? = null,
)
