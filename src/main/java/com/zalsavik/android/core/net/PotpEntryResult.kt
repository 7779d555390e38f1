/*
 * Serializable record of an entry's active flag and its expiry as a Double.
 */
package com.zalsavik.android.core.net

import kotlinx.serialization.Serializable

@Serializable
data class PotpEntryResult(
  val active: Boolean,
  val expiresAt: Double,
)
