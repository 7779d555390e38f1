/*
 * Defines the label slot of a text button as a composable row-content lambda that draws "New code"
 * in the accent ink colour with the theme's large label style.
 */
package com.zalsavik.android.ui.feature.potp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.zalsavik.android.ui.theme.AppColors

// Label content of the "New code" text button.
internal val newCodeLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("New code", color = AppColors.accentInk,
        style = MaterialTheme.typography.labelLarge)
}
