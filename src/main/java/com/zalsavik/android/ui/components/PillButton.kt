package com.zalsavik.android.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalsavik.android.ui.theme.AppColors
import com.zalsavik.android.ui.theme.inter

/** Rounded button showing [label]: solid ink for Primary, outlined for Secondary. */
@Composable
fun PillButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    kind: PillKind = PillKind.Primary,
    enabled: Boolean = true,
) {
    val padding = PaddingValues(horizontal = 24.dp, vertical = 12.dp)
    val text: @Composable () -> Unit = {
        Text(label, fontFamily = inter, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
    when (kind) {
        PillKind.Primary -> Button(
            onClick = onClick,
            modifier = modifier.heightIn(min = 48.dp),
            enabled = enabled,
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(
                containerColor = AppColors.ink,
                contentColor = AppColors.surface,
                disabledContainerColor = AppColors.surfaceAlt,
                disabledContentColor = AppColors.disabled,
            ),
            contentPadding = padding,
        ) { text() }
        PillKind.Secondary -> OutlinedButton(
            onClick = onClick,
            modifier = modifier.heightIn(min = 48.dp),
            enabled = enabled,
            shape = CircleShape,
            border = BorderStroke(1.dp, if (enabled) AppColors.ink else AppColors.hairline),
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = AppColors.surface,
                contentColor = AppColors.ink,
                disabledContentColor = AppColors.disabled,
            ),
            contentPadding = padding,
        ) { text() }
    }
}
