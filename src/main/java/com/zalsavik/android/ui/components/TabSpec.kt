/*
 * Describes one tab by its navigation route, text label and drawable icon.
 */
package com.zalsavik.android.ui.components

import androidx.annotation.DrawableRes

data class TabSpec(val route: String, val label: String, @DrawableRes val icon: Int)
