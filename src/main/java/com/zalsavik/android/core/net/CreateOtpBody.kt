/*
 * Kotlinx-serializable data class holding one string field named kind.
 */
package com.zalsavik.android.core.net

import kotlinx.serialization.Serializable

@Serializable
data class CreateOtpBody(val kind: String)
