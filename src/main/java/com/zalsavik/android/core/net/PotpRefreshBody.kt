/*
 * Pairs a kind string with a hash in one serializable body, both fields required.
 */
package com.zalsavik.android.core.net

import kotlinx.serialization.Serializable

@Serializable
internal data class PotpRefreshBody(val kind: String, val hash: String)
