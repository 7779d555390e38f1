/*
 * Serializable page holding a list of relay events together with an integer cursor.
 */
package com.zalsavik.android.core.net

import kotlinx.serialization.Serializable

@Serializable
data class EventsPage(val events: List<RelayEvent>, val cursor: Int)
