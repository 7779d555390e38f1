/*
 * Describes one call as an immutable serializable record.
 */
package com.zalsavik.android.core.calls

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding; status then becomes CALL_STATUS_STARTED.
 */
@Serializable
data class CallEntry(
    val id: String,
    val kind: String,
    val direction: String,
    val code: String,
    val label: String? = null,
    val startedAt: Double,
    val status: String = CALL_STATUS_STARTED,
    val durationSeconds: Int? = null,
    val peerCode: String? = null,
    val permanent: Boolean = false,
)
