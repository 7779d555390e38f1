/*
 * Serializable module-internal record pairing a device token with one voice entry and one chat
 * entry.
 */
package com.zalsavik.android.core.potp

import com.zalsavik.android.core.net.PotpEntry
import kotlinx.serialization.Serializable

@Serializable
internal data class PotpLocal(
    val deviceToken: String,
    val voice: PotpEntry,
    val chat: PotpEntry,
)
