/*
 * Bundles preview text with optional prefix and tick strings and a message flag.
 */
package com.zalsavik.android.ui.feature.chats

data class ConversationPreview(
    val prefix: String? = null,
    val text: String,
    val tick: String? = null,
    val isMessage: Boolean,
)
