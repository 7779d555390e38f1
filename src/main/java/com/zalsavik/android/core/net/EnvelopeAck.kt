/*
 * Serializable acknowledgement whose only field is an integer id.
 */
package com.zalsavik.android.core.net

import kotlinx.serialization.Serializable

@Serializable
data class EnvelopeAck(val id: Int)
