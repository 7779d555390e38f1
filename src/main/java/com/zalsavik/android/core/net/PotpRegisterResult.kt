/*
 * Serializable result holding a device token, with voice and chat status entries optional and null
 * when absent.
 */
package com.zalsavik.android.core.net

import kotlinx.serialization.Serializable

@Serializable
data class PotpRegisterResult(
    val deviceToken: String,
    val voice: PotpStatusEntry? = null,
    val chat: PotpStatusEntry? = null,
)
