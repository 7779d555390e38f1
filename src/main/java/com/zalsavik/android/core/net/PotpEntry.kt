/*
 * Serializable record of a code string, an active flag and a Double expiry.
 */
package com.zalsavik.android.core.net

import kotlinx.serialization.Serializable

@Serializable
data class PotpEntry(
    val code: String,
    val active: Boolean,
    val expiresAt: Double,
)
