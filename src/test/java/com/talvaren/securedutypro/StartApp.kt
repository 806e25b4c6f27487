/*
 * Waits for Compose to go idle, then renders the root node to a bitmap and writes it to
 * target/start-screen.png, relative to the working directory. NATIVE graphics mode lets
 * Robolectric draw real pixels, which captureToImage needs. PNG is lossless, so the quality value
 * of 100 is ignored.
 */
package com.talvaren.securedutypro

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app (README): MainActivity under Robolectric, talking to the server that the
 * securedutypro.apiBase property names, and saves a screenshot of its first screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        compose.waitForIdle()
        val png = File("target/start-screen.png")
        png.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("SecureDutyPro started against ${apiBase()}; first screen saved to ${png.absolutePath}")
    }
}
