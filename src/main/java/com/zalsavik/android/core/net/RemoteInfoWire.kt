package com.zalsavik.android.core.net

import kotlinx.serialization.Serializable

/** The remote's public identity: its registration id and identity key. */
@Serializable
data class RemoteInfoWire(
    val registrationId: Int,
    val identityKey: String,
)
