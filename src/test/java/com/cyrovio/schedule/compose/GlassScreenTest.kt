package com.cyrovio.schedule.compose

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.ui.AhutTheme
import com.cyrovio.schedule.core.data.BackgroundStore
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GlassScreenTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun glassScreenWithAWallpaperComposesAndDrawsItsCard() {
        // With a wallpaper set, GlassScreen takes the pre-blurred shared backdrop path.
        val file = File.createTempFile("wallpaper_", ".png")
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.RED) }
            .compress(Bitmap.CompressFormat.PNG, 100, file.outputStream())
        val bg = BackgroundStore.State(enabled = true, imagePath = file.path, opacity = 1f, blur = 0f, radius = 0f)
        lateinit var view: View
        rule.setContent {
            view = LocalView.current
            AhutTheme(darkTheme = false) {
                // No highlight: its shader needs a hardware canvas, and this test draws in software.
                CompositionLocalProvider(LocalAhutBackground provides bg, LocalGlassSpec provides GlassSpec(highlightAlpha = 0f)) {
                    Box(Modifier.size(360.dp, 400.dp)) {
                        GlassScreen { backdrop ->
                            AhutCard(backdrop) { AhutText("今日课程", size = 16) }
                        }
                    }
                }
            }
        }
        rule.onNodeWithText("今日课程").assertIsDisplayed()
        // Draws the whole screen, wallpaper pre-blur and glass card included (software canvas).
        val shot = rule.runOnIdle {
            Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        }
        assertTrue(shot.width > 0 && shot.height > 0)
    }
}
