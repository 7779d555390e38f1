/*
 * Both fields are required; kotlinx serialization encodes them under their property names.
 */
package com.zalsavik.android.core.net

import kotlinx.serialization.Serializable

@Serializable
data class PotpExtendBody(val kind: String, val ttlSeconds: Int)
