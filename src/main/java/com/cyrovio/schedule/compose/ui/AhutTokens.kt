/*
 * Holds the app's Compose color, corner, padding and blur tokens in one object. Every color is a
 * getter that calls pick on each read, so it returns the light or dark value according to the
 * observable isDark state, and composables reading it recompose when setDark flips the flag. Glass
 * fills and surfaceAt pass through veil, which scales alpha by the observable wallpaperFactor, set
 * through applyWallpaperFactor.
 */
package com.cyrovio.schedule.compose.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object AhutTokens {
    /**
     * Compose state, so any composition that reads a color token subscribes to this flag.
     */
    var isDark by mutableStateOf(false)

    // Function forms of the flag, as the activity and older screens call it.
    @JvmName("isDarkNow")
    fun isDark(): Boolean = isDark
    @JvmName("setDarkNow")
    fun setDark(dark: Boolean) { isDark = dark }

    /**
     * Chooses on every call rather than caching, so a color token never goes stale after the theme
     * changes.
     */
    private fun pick(light: Color, dark: Color): Color = if (isDark) dark else light

    // ---- Core surface/gradient base ----
    val primary get() = pick(Color(0xFF3D5A80), Color(0xFF7A9CCD))
    val primaryLight get() = pick(Color(0xFF587394), Color(0xFF9DB6DA))
    val primaryPress get() = pick(Color(0xFF2F4766), Color(0xFF5F82B2))
    val accent get() = pick(Color(0xFF5B8DEF), Color(0xFF7AA0CD))
    val secondary get() = pick(Color(0xFF4A90D9), Color(0xFF6F93C4))
    val tertiary get() = pick(Color(0xFF7B68EE), Color(0xFF9B8CF0))
    val surface get() = pick(Color(0xFFF5F7FA), Color(0xFF1A2230))

    // ---- Semantic Tokens ----
    val success get() = pick(Color(0xFF4CAF7A), Color(0xFF5FC08D))
    val error get() = pick(Color(0xFFD65A5A), Color(0xFFE58C88))
    val warning get() = pick(Color(0xFFD9A441), Color(0xFFE0B45C))
    val info get() = pick(Color(0xFF5B8DEF), Color(0xFF7AA0CD))

    val textPrimary get() = pick(Color(0xFF1B263B), Color(0xFFE8ECF4))
    val textBody get() = pick(Color(0xFF4A5568), Color(0xFFB4BDCC))
    val textHelper get() = pick(Color(0xFF8B95A5), Color(0xFF7E8AA0))
    val textPlaceholder get() = pick(Color(0xFFB0B8C5), Color(0xFF566075))

    val bgPage get() = pick(Color(0xFFF0F2F5), Color(0xFF0F1420))
    /**
     * In light mode this is white at alpha 0.8; in dark mode the dark base is faded to alpha 0.72.
     */
    val bgCard get() = pick(Color.White.copy(alpha = 0.8f), Color(0xFF1E2636).copy(alpha = 0.72f))
    val bgPress get() = pick(Color(0xFFE5E7EB).copy(alpha = 0.72f), Color(0xFF262F42).copy(alpha = 0.82f))
    val bgOverlay get() = pick(Color(0xFF1B263B).copy(alpha = 0.35f), Color.Black.copy(alpha = 0.55f))

    val border get() = pick(Color(0xFFCBD0D8).copy(alpha = 0.7f), Color(0xFF465066).copy(alpha = 0.65f))
    val divider get() = pick(Color(0xFFE2E5E9).copy(alpha = 0.8f), Color(0xFF3A4358).copy(alpha = 0.7f))

    const val GLASS_SURFACE_ALPHA = 0.62f
    const val GLASS_LIGHT_ALPHA = 0.38f
    const val GLASS_STRONG_ALPHA = 0.72f
    const val GLASS_BORDER_ALPHA = 0.42f
    const val GLASS_BORDER_STRONG_ALPHA = 0.55f

    // Glass fills are faded by the wallpaper factor; borders, highlights and shadows are not
    val glass get() = veil(pick(Color.White.copy(alpha = GLASS_SURFACE_ALPHA), Color(0xFF222A3C).copy(alpha = 0.58f)))
    /**
     * With wallpaperFactor 0.5, light mode gives white at 0.38 × 0.5 = 0.19 alpha.
     */
    val glassLight get() = veil(pick(Color.White.copy(alpha = GLASS_LIGHT_ALPHA), Color(0xFF2C354A).copy(alpha = 0.36f)))
    val glassStrong get() = veil(pick(Color.White.copy(alpha = GLASS_STRONG_ALPHA), Color(0xFF283145).copy(alpha = 0.72f)))
    /**
     * Not veiled, so edges keep their alpha however far the wallpaper factor fades the fills.
     */
    val glassBorder get() = pick(Color.White.copy(alpha = GLASS_BORDER_ALPHA), Color.White.copy(alpha = 0.09f))
    val glassBorderStrong get() = pick(Color.White.copy(alpha = GLASS_BORDER_STRONG_ALPHA), Color.White.copy(alpha = 0.16f))
    val glassHighlight get() = pick(Color.White.copy(alpha = 0.78f), Color.White.copy(alpha = 0.06f))
    val glassShadow get() = pick(Color(0xFF1B263B).copy(alpha = 0.08f), Color.Black.copy(alpha = 0.32f))

    // ---- Radius ----
    val radiusXs = 10.dp
    val radiusSm = 14.dp
    val radiusInput = 16.dp
    val cardRadius = 22.dp
    val radiusLg = 28.dp
    val radiusButton = 28.dp
    val screenPadding = 16.dp
    /**
     * Far larger than half of any control's height, so rounded shapes reduce it to fully round
     * ends.
     */
    val pillRadius = 999.dp

    // ---- 模糊参数（单位 dp）----
    val blurSm = 12.dp
    val blurMd = 20.dp
    val blurLg = 32.dp

    /**
     * At the default of 1, veil leaves every alpha unchanged.
     */
    var wallpaperFactor by mutableStateOf(1f)

    // Clamps to [0.15, 1] and only writes the state when the value changes
    fun applyWallpaperFactor(value: Float) {
        // For example, 0.05 becomes 0.15 and 1.4 becomes 1, so veiled fills never fade below 15%
        // of their alpha.
        val next = value.coerceIn(0.15f, 1f)
        if (wallpaperFactor != next) wallpaperFactor = next
    }

    // Scales the color's alpha by the current wallpaper factor
    fun veil(color: Color): Color = color.copy(alpha = color.alpha * wallpaperFactor)
    /**
     * Example: in light mode, alpha 0.6 with factor 0.5 gives white at 0.3.
     */
    fun surfaceAt(alpha: Float): Color {
        val base = if (isDark) Color(0xFF283145) else Color.White
        return veil(base.copy(alpha = alpha))
    }
    /**
     * Floors the factor at 0.65 and skips veil. For example, alpha 0.8 with factor 0.15 gives 0.8
     * × 0.65 = 0.52. The final clamp keeps an input alpha above 1 within range.
     */
    fun dockSurfaceAt(alpha: Float): Color {
        val base = if (isDark) Color(0xFF283145) else Color.White
        val f = wallpaperFactor.coerceAtLeast(0.65f)
        return base.copy(alpha = (alpha * f).coerceIn(0f, 1f))
    }
}
