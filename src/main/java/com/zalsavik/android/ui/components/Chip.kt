package com.zalsavik.android.ui.components

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.zalsavik.android.ui.theme.AppColors

/** Selectable chip showing [text]; [selected] fills it with ink. */
@Composable
fun Chip(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(text) },
        modifier = modifier,
        shape = CircleShape,
        colors = FilterChipDefaults.filterChipColors(
            containerColor = AppColors.surface,
            labelColor = AppColors.ink,
            selectedContainerColor = AppColors.ink,
            selectedLabelColor = AppColors.surface,
        ),
        border = FilterChipDefaults.filterChipBorder(
            enabled = true,
            selected = selected,
            borderColor = AppColors.hairline,
            selectedBorderColor = AppColors.ink,
        ),
    )
}
