package com.zalsavik.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.zalsavik.android.ui.feature.settings.SettingsScreen

// Content of the settings destination in the navigation graph.
internal val settingsDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    SettingsScreen()
}
