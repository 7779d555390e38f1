/*
 * Serializable data holder for a registration id, identity key, signed prekey with signature, a
 * list of one-time prekeys, and optional kyber prekey fields.
 */
package com.zalsavik.android.core.net

import kotlinx.serialization.Serializable

/**
 * The three kyber fields default to null, so a body can be built, or decoded from input, without
 * them.
 */
@Serializable
data class PublishBundleBody(
    val registrationId: Int,
    val identityKey: String,
    val signedPrekeyId: Int,
    val signedPrekey: String,
    val signedPrekeySignature: String,
    val oneTimePrekeys: List<PublicPreKeyWire>,
    val kyberPrekeyId: Int? = null,
    val kyberPrekey: String? = null,
    val kyberPrekeySignature: String? = null,
)
