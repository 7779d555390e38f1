package com.zalsavik.android.ui.feature.voice

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.zalsavik.android.ui.theme.AppColors

/**
 * Host-banner button labels, in order: 1 Return, 2 Cancel, 3 Return, 4 Accept, 5 Decline.
 */
internal object HostVoiceBannerLambdas {
    /**
     * Object vals are created once, so each button gets the same lambda instance on every
     * recomposition.
     */
    val lambda1: @Composable RowScope.() -> Unit = { Text("Return", color = AppColors.accentInk) }
    /**
     * Cancel and Decline use the danger colour; the rest use accentInk.
     */
    val lambda2: @Composable RowScope.() -> Unit = { Text("Cancel", color = AppColors.danger) }
    val lambda3: @Composable RowScope.() -> Unit = { Text("Return", color = AppColors.accentInk) }
    val lambda4: @Composable RowScope.() -> Unit = { Text("Accept", color = AppColors.accentInk) }
    val lambda5: @Composable RowScope.() -> Unit = { Text("Decline", color = AppColors.danger) }
}
