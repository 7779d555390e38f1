/*
 * Serializable body with one optional sealed string, null when omitted.
 */
package com.zalsavik.android.core.net

import kotlinx.serialization.Serializable

@Serializable
data class PotpChatStartBody(
    val sealed: String? = null,
)
