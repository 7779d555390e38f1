package com.zalsavik.android.ui.feature.chats

/** A chat-list row. */
data class ChatRow(
    val code: String,
    val label: String?,
    val updatedAt: Double,
    val hasMessages: Boolean,
    val permanent: Boolean,
    val incoming: Boolean,
    val peerCode: String?,
)
