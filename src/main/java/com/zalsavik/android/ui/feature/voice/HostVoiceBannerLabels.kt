package com.zalsavik.android.ui.feature.voice

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.zalsavik.android.ui.theme.AppColors

/**
 * Host-banner button labels: Return and Cancel while waiting, Return in a call, Accept and
 * Decline while ringing.
 */
internal object HostVoiceBannerLabels {
    /**
     * Object vals are created once, so each button gets the same lambda instance on every
     * recomposition.
     */
    val waitingReturnLabel: @Composable RowScope.() -> Unit = { Text("Return", color = AppColors.accentInk) }
    /**
     * Cancel and Decline use the danger colour; the rest use accentInk.
     */
    val cancelLinkLabel: @Composable RowScope.() -> Unit = { Text("Cancel", color = AppColors.danger) }
    val inCallReturnLabel: @Composable RowScope.() -> Unit = { Text("Return", color = AppColors.accentInk) }
    val acceptLabel: @Composable RowScope.() -> Unit = { Text("Accept", color = AppColors.accentInk) }
    val declineLabel: @Composable RowScope.() -> Unit = { Text("Decline", color = AppColors.danger) }
}
