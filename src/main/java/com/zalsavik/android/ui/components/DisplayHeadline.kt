package com.zalsavik.android.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.zalsavik.android.ui.theme.AppColors
import com.zalsavik.android.ui.theme.interTight

/** Large screen headline in Inter Tight. */
@Composable
fun DisplayHeadline(text: String) {
    Text(
        text,
        color = AppColors.ink,
        fontFamily = interTight,
        fontSize = 30.sp,
        lineHeight = 36.sp,
        fontWeight = FontWeight.Bold,
    )
}
