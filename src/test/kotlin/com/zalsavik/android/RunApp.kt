package com.zalsavik.android

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import com.zalsavik.android.testing.HostRule
import com.zalsavik.android.testing.captureToImageOnRobolectric
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The run launcher (README: `mvn -B test -Dtest=RunApp`): Robolectric is the phone. It does the host's part, starts
 * MainActivity against the backend replacement, saves a PNG screenshot of the first screen and prints its path.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class RunApp {
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        compose.mainClock.advanceTimeBy(2_000)
        compose.waitForIdle()
        val bitmap = compose.onRoot().captureToImageOnRobolectric().asAndroidBitmap()
        val out = File(System.getProperty("screenshot.dir") ?: "target/screenshots", "app.png")
        out.parentFile.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("backend: ${System.getProperty("zalsavik.apiBase")}")
        println("screenshot: ${out.absolutePath}")
    }
}
