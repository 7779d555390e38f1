/*
 * Kotlinx-serializable data class pairing an integer id with a status string.
 */
package com.zalsavik.android.core.net

import kotlinx.serialization.Serializable

@Serializable
data class AckBody(val id: Int, val status: String)
