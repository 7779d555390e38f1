package com.zalsavik.android.core.e2ee

import java.util.Base64

/** Base64url (RFC 4648 §5) without padding; decode also takes padded input. */
object B64Url {
    fun encode(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    fun decode(text: String): ByteArray = Base64.getUrlDecoder().decode(text)
}
