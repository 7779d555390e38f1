/*
 * Holds a list of events as one serializable object, with the events field required.
 */
package com.zalsavik.android.core.net

import kotlinx.serialization.Serializable

@Serializable
internal data class PotpInbox(val events: List<PotpEvent>)
