package com.zalsavik.android.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.zalsavik.android.ui.theme.AppColors
import com.zalsavik.android.ui.theme.interTabular

/** A code or number in even-width digits, [size] in sp. */
@Composable
fun TabularText(text: String, size: Int, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier = modifier,
        color = AppColors.ink,
        style = TextStyle(
            fontFamily = interTabular,
            fontSize = size.sp,
            fontWeight = FontWeight.SemiBold,
            fontFeatureSettings = "tnum",
            letterSpacing = 1.sp,
        ),
    )
}
