package com.zalsavik.android.ui.feature.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.zalsavik.android.R
import com.zalsavik.android.ui.theme.AppColors

/**
 * Body of the note at the top of the thread once the end-to-end encrypted session is
 * established; the caller supplies the surrounding surface.
 */
@Composable
fun E2eeNoteContent() {
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // contentDescription is null because the text beside it already says the same.
        Icon(
            painterResource(R.drawable.ic_lock),
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = AppColors.accentInk,
        )
        Text(
            "Messages are end-to-end encrypted.",
            color = AppColors.muted,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
