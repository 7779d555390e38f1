/*
 * Holds a private row-scoped composable lambda that draws the text "Clear" in accent ink with the
 * large label typography.
 */
package com.zalsavik.android.ui.feature.calls

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.zalsavik.android.ui.theme.AppColors

private val clearLabel: @Composable RowScope.() -> Unit = {
    Text("Clear", color = AppColors.accentInk, style = MaterialTheme.typography.labelLarge)
}
