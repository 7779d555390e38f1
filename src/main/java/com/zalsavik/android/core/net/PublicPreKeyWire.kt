package com.zalsavik.android.core.net

import kotlinx.serialization.Serializable

/**
 * One public one-time prekey: its id and its base64url-encoded public key.
 */
@Serializable
data class PublicPreKeyWire(val id: Int, val key: String)
