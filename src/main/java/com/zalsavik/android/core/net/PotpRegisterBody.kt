package com.zalsavik.android.core.net

import kotlinx.serialization.Serializable

/** Registration body: device, voice and chat hashes, plus an optional identity key. */
@Serializable
internal data class PotpRegisterBody(
    val deviceHash: String,
    val voiceHash: String,
    val chatHash: String,
    val identityKey: String? = null,
)
