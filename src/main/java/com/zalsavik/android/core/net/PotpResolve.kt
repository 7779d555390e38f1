/*
 * Serializable record of a kind and expiry number; identity key and device hash are optional,
 * defaulting to null.
 */
package com.zalsavik.android.core.net

import kotlinx.serialization.Serializable

@Serializable
data class PotpResolve(
    val kind: String,
    val expiresAt: Double,
    val identityKey: String? = null,
    val deviceHash: String? = null,
)
