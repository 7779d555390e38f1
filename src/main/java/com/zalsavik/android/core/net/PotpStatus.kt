/*
 * Serializable status with optional voice and chat entries; absent keys decode as null.
 */
package com.zalsavik.android.core.net

import kotlinx.serialization.Serializable

@Serializable
data class PotpStatus(
    val voice: PotpStatusEntry? = null,
    val chat: PotpStatusEntry? = null,
)
