/*
 * Holds a peer's key bundle as serialized data: identity key, signed prekey and signature, plus
 * optional one-time and kyber prekeys.
 */
package com.zalsavik.android.core.net

import kotlinx.serialization.Serializable

/**
 * Fields defaulting to null may be absent from the payload and still decode.
 */
@Serializable
data class RemoteBundleWire(
    val registrationId: Int,
    val identityKey: String,
    val signedPrekeyId: Int,
    val signedPrekey: String,
    val signedPrekeySignature: String,
    val oneTimePrekey: PublicPreKeyWire? = null,
    val prekeysRemaining: Int? = null,
    val kyberPrekeyId: Int? = null,
    val kyberPrekey: String? = null,
    val kyberPrekeySignature: String? = null,
)
