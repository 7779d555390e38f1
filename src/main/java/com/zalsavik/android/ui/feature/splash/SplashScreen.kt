/*
 * Draws a stateless launch screen: one box fills the screen with the canvas colour and centres a
 * single logo, with no inputs, callbacks or timing of its own.
 */
package com.zalsavik.android.ui.feature.splash

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.zalsavik.android.R
import com.zalsavik.android.ui.theme.AppColors

/**
 * Splash: the app logo centred on a full-screen light background.
 */
@Composable
fun SplashScreen() {
    Box(
        modifier = Modifier.fillMaxSize().background(AppColors.canvas),
        contentAlignment = Alignment.Center,
    ) {
        // A null content description makes accessibility services treat the logo as decorative.
        // The width cap comes before the padding, so at most 314 − 80 = 234 dp is left for the
        // logo, and Fit scales it to that space without changing its aspect ratio.
        Image(
            painter = painterResource(R.drawable.zalsavik_logo),
            contentDescription = null,
            contentScale = ContentScale.Fit,
            modifier =
                Modifier
                    .widthIn(max = 314.dp)
                    .padding(horizontal = 40.dp),
        )
    }
}
