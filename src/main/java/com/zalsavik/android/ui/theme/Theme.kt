/*
 * Builds the app's Material 3 theme from the shared palette and fonts. A light colour scheme maps
 * each Material role to an AppColors value. The typography copies every style of Material's
 * default scale and swaps only the font family to Inter. ZalsavikTheme hands both to
 * MaterialTheme. Both values are top-level, so they are built once and reused by every call.
 */
package com.zalsavik.android.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/** Material colours taken from [AppColors]. */
private val scheme = lightColorScheme(
    primary = AppColors.accentInk,
    onPrimary = AppColors.surface,
    secondary = AppColors.cyan,
    onSecondary = AppColors.surface,
    tertiary = AppColors.gold,
    onTertiary = AppColors.surface,
    background = AppColors.canvas,
    onBackground = AppColors.ink,
    surface = AppColors.surface,
    onSurface = AppColors.ink,
    surfaceVariant = AppColors.surfaceAlt,
    onSurfaceVariant = AppColors.muted,
    outline = AppColors.hairline,
    error = AppColors.danger,
    onError = AppColors.surface,
)

/** Material's default type scale set in [inter]. */
private val typography = Typography().run {
    // Each style keeps its default size, weight and spacing from the receiver Typography(); only
    // fontFamily changes, and all fifteen roles are listed.
    Typography(
        displayLarge = displayLarge.copy(fontFamily = inter),
        displayMedium = displayMedium.copy(fontFamily = inter),
        displaySmall = displaySmall.copy(fontFamily = inter),
        headlineLarge = headlineLarge.copy(fontFamily = inter),
        headlineMedium = headlineMedium.copy(fontFamily = inter),
        headlineSmall = headlineSmall.copy(fontFamily = inter),
        titleLarge = titleLarge.copy(fontFamily = inter),
        titleMedium = titleMedium.copy(fontFamily = inter),
        titleSmall = titleSmall.copy(fontFamily = inter),
        bodyLarge = bodyLarge.copy(fontFamily = inter),
        bodyMedium = bodyMedium.copy(fontFamily = inter),
        bodySmall = bodySmall.copy(fontFamily = inter),
        labelLarge = labelLarge.copy(fontFamily = inter),
        labelMedium = labelMedium.copy(fontFamily = inter),
        labelSmall = labelSmall.copy(fontFamily = inter),
    )
}

/** The app theme: light [AppColors] scheme with Inter typography. */
@Composable
fun ZalsavikTheme(content: @Composable () -> Unit) {
    // Content wrapped in this reads these values through MaterialTheme.colorScheme and
    // MaterialTheme.typography.
    MaterialTheme(colorScheme = scheme, typography = typography, content = content)
}
