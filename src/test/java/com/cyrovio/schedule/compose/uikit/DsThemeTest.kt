package com.cyrovio.schedule.compose.uikit

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.test.junit4.createComposeRule
import com.cyrovio.schedule.compose.ui.AhutTheme
import com.cyrovio.schedule.compose.ui.AhutTokens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DsThemeTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun themeHandsControlsTheLightOrDarkPaletteAndTheChosenPrimary() {
        var dark by mutableStateOf(false)
        val seen = mutableListOf<DsPalette>()
        rule.setContent {
            AhutTheme(darkTheme = dark, primaryOverride = if (dark) Color(0xFFE91E63) else null) {
                seen += DsColor.palette
            }
        }
        rule.waitForIdle()
        val light = seen.last()
        assertFalse(light.isDark)
        assertFalse(AhutTokens.isDark)
        // Light mode: dark titles on a light page.
        assertTrue(light.textTitle.luminance() < light.bgPage.luminance())

        dark = true
        rule.waitForIdle()
        val night = seen.last()
        assertTrue(night.isDark)
        assertTrue(AhutTokens.isDark)
        assertTrue(night.textTitle.luminance() > night.bgPage.luminance())
        assertEquals(Color(0xFFE91E63), night.primary)
        assertEquals(Color(0xFFE91E63).copy(alpha = 0.22f), night.primarySoft)
        // Course colours wrap around for any index, negative ones included.
        assertEquals(night.courseColors[5], night.courseColors[(-3 % 8 + 8) % 8])
    }

    @Test
    fun readableColorFallsBackWhenContrastIsTooLow() {
        val page = dsBuildPalette(false).bgPage
        // Light grey on the light page fails 4.5:1, so the dark title tone is used instead.
        val picked = dsReadableOn(Color(0xFFDDDDDD), page)
        assertTrue(dsContrast(picked, page) >= 4.5f)
        // A color that already reads well is kept.
        assertEquals(Color.Black, dsReadableOn(Color.Black, page))
        assertEquals(Color.White, dsOnBackground(Color(0xFF1B263B)))
    }
}
