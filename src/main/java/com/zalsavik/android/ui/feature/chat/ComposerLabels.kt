package com.zalsavik.android.ui.feature.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.zalsavik.android.ui.theme.AppColors

/** Hint shown in the empty message field. */
@Composable
fun ComposerPlaceholder() {
    Text("Message", color = AppColors.muted)
}

/** The word on the composer's send button. */
@Composable
fun SendLabel() {
    Text("Send")
}
