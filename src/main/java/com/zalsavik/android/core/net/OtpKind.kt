package com.zalsavik.android.core.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Kind of a one-time code. On the wire it is the lowercase value "chat" or "voice", which is also
 * the constant name lowercased.
 */
@Serializable
enum class OtpKind {
    @SerialName("chat") CHAT,
    @SerialName("voice") VOICE,
}
