/*
 * Lists the settings tabs in chip order, each with its shown label.
 */
package com.zalsavik.android.ui.feature.settings

internal enum class SettingsTab(val label: String) {
    General("General"),
    Voice("Voice"),
}
