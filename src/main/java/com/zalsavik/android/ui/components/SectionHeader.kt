package com.zalsavik.android.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.zalsavik.android.ui.theme.AppColors
import com.zalsavik.android.ui.theme.interTight

/** Title of a settings section. */
@Composable
fun SectionHeader(text: String) {
    Text(text, color = AppColors.ink, fontFamily = interTight, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
}
