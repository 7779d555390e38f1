/*
 * Serializable active flag plus expiry; decoding fails if either field is missing.
 */
package com.zalsavik.android.core.net

import kotlinx.serialization.Serializable

@Serializable
data class PotpStatusEntry(
    val active: Boolean,
    val expiresAt: Double,
)
