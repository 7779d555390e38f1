package com.zalsavik.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.zalsavik.android.ui.App
import com.zalsavik.android.ui.feature.splash.SplashScreen
import com.zalsavik.android.ui.theme.ZalsavikTheme
import kotlinx.coroutines.delay

/** The app's only activity: the theme, the splash for a moment, then the app shell. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            ZalsavikTheme {
                var splash by remember { mutableStateOf(true) }
                LaunchedEffect(Unit) {
                    delay(SPLASH_MS)
                    splash = false
                }
                if (splash) SplashScreen() else App()
            }
        }
    }

    private companion object {
        const val SPLASH_MS = 1_200L
    }
}
