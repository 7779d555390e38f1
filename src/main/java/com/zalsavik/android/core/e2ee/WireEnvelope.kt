package com.zalsavik.android.core.e2ee

import kotlinx.serialization.Serializable

/**
 * Wire message envelope with the fields v, t, id, s, c and b.
 */
@Serializable
data class WireEnvelope(
    val v: Int,
    val t: String,
    val id: String,
    val s: Int,
    val c: Int,
    val b: String,
)
