/*
 * Immutable snapshot of registration, loading and error status with optional voice and chat
 * entries.
 */
package com.zalsavik.android.core.potp

import com.zalsavik.android.core.net.PotpEntry

/**
 * Defaults start unregistered and loading, with no entries or error.
 */
data class PotpState(
    val registered: Boolean = false,
    val loading: Boolean = true,
    val voice: PotpEntry? = null,
    val chat: PotpEntry? = null,
    val error: String? = null,
)
