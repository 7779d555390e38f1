/*
 * Serializable event with an Int id, a String kind, and a nested payload object.
 */
package com.zalsavik.android.core.net

import kotlinx.serialization.Serializable

@Serializable
data class PotpEvent(
  val id: Int,
  val kind: String,
  val payload: PotpEventPayload,
)
