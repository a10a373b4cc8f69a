package com.cyrovio.schedule.compose.uikit

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.luminance

/**
 * One theme's DS colors. [DsColor] reads every field through [LocalDsPalette]; AhutTheme provides
 * the palette for the current light/dark mode, built by [dsBuildPalette].
 */
data class DsPalette(
    val isDark: Boolean,
    val primary: Color,
    val primaryLight: Color,
    val primaryPress: Color,
    val primarySoft: Color,
    val onPrimary: Color,
    val textTitle: Color,
    val textBody: Color,
    val textHelper: Color,
    val textPlaceholder: Color,
    val bgPage: Color,
    val bgCard: Color,
    val bgPress: Color,
    val bgOverlay: Color,
    val glass: Color,
    val glassStrong: Color,
    val glassLight: Color,
    val glassBorder: Color,
    val glassBorderStrong: Color,
    val glassBorderSubtle: Color,
    val glassHighlight: Color,
    val glassShadow: Color,
    val surfaceElevated: Color,
    val surfaceElevated95: Color,
    val surfaceElevated98: Color,
    val inputBg: Color,
    val border: Color,
    val borderLight: Color,
    val divider: Color,
    val lineStrong: Color,
    val lineSoft: Color,
    val success: Color,
    val successSoft: Color,
    val successText: Color,
    val error: Color,
    val errorSoft: Color,
    val errorText: Color,
    val warning: Color,
    val warningSoft: Color,
    val warningText: Color,
    val info: Color,
    val infoSoft: Color,
    val accent: Color,
    val secondary: Color,
    val tertiary: Color,
    val dialogNeutralButtonBg: Color,
    val segmentedIdleBg: Color,
    val segmentedIdleText: Color,
    val segmentedActiveBg: Color,
    val segmentedActiveText: Color,
    val switchTrackOff: Color,
    val whiteOnColoredFill: Color,
    val courseColors: List<DsCourseColor>,
)

/** The palette DsColor reads; the light palette until a theme provides one. */
val LocalDsPalette = staticCompositionLocalOf { dsBuildPalette(false) }

// Course fills and their text tones, the same eight hues the schedule poster uses.
private val courseFills = listOf(0xFFFDE4EA, 0xFFE3F2FD, 0xFFE8F5E9, 0xFFFFF3E0, 0xFFF3E5F5, 0xFFE0F7FA, 0xFFFFEBEE, 0xFFEDE7F6)
private val courseInks = listOf(0xFF9E304B, 0xFF1565C0, 0xFF2E7D32, 0xFFE65100, 0xFF6A1B9A, 0xFF00695C, 0xFFC62828, 0xFF4527A0)

/**
 * Builds the DS palette for light or dark mode. The base tones match AhutTokens, so screens that
 * still read AhutTokens and those on DsColor agree.
 */
fun dsBuildPalette(dark: Boolean): DsPalette {
    fun pick(light: Long, darkValue: Long) = Color(if (dark) darkValue else light)
    val primary = pick(0xFF3D5A80, 0xFF7A9CCD)
    val success = pick(0xFF4CAF7A, 0xFF5FC08D)
    val error = pick(0xFFD65A5A, 0xFFE58C88)
    val warning = pick(0xFFD9A441, 0xFFE0B45C)
    val info = pick(0xFF5B8DEF, 0xFF7AA0CD)
    val textTitle = pick(0xFF1B263B, 0xFFE8ECF4)
    val softAlpha = if (dark) 0.22f else 0.12f
    val surface = pick(0xFFFFFFFF, 0xFF232B3B)
    val courseColors = courseFills.indices.map { i ->
        val fill = Color(courseFills[i])
        val ink = Color(courseInks[i])
        if (dark) {
            // Dark mode keeps the hue but inverts the weight: a deep fill and a light text tone.
            val deep = ink.copy(alpha = 0.34f).compositeOver(Color(0xFF161C28))
            DsCourseColor(bg = deep, border = ink.copy(alpha = 0.8f), text = fill, soft = ink.copy(alpha = 0.18f))
        } else {
            DsCourseColor(bg = fill, border = ink.copy(alpha = 0.55f), text = ink, soft = fill.copy(alpha = 0.6f))
        }
    }
    return DsPalette(
        isDark = dark,
        primary = primary,
        primaryLight = pick(0xFF587394, 0xFF9DB6DA),
        primaryPress = pick(0xFF2F4766, 0xFF5F82B2),
        primarySoft = primary.copy(alpha = softAlpha),
        onPrimary = pick(0xFFFFFFFF, 0xFF10202F),
        textTitle = textTitle,
        textBody = pick(0xFF4A5568, 0xFFB4BDCC),
        textHelper = pick(0xFF8B95A5, 0xFF7E8AA0),
        textPlaceholder = pick(0xFFB0B8C5, 0xFF566075),
        bgPage = pick(0xFFF0F2F5, 0xFF0F1420),
        bgCard = if (dark) Color(0xFF1E2636).copy(alpha = 0.72f) else Color.White.copy(alpha = 0.8f),
        bgPress = if (dark) Color(0xFF262F42).copy(alpha = 0.82f) else Color(0xFFE5E7EB).copy(alpha = 0.72f),
        bgOverlay = if (dark) Color.Black.copy(alpha = 0.55f) else Color(0xFF1B263B).copy(alpha = 0.35f),
        glass = if (dark) Color(0xFF222A3C).copy(alpha = 0.58f) else Color.White.copy(alpha = 0.62f),
        glassStrong = if (dark) Color(0xFF283145).copy(alpha = 0.72f) else Color.White.copy(alpha = 0.72f),
        glassLight = if (dark) Color(0xFF2C354A).copy(alpha = 0.36f) else Color.White.copy(alpha = 0.38f),
        glassBorder = Color.White.copy(alpha = if (dark) 0.09f else 0.42f),
        glassBorderStrong = Color.White.copy(alpha = if (dark) 0.16f else 0.55f),
        glassBorderSubtle = Color.White.copy(alpha = if (dark) 0.05f else 0.24f),
        glassHighlight = Color.White.copy(alpha = if (dark) 0.06f else 0.78f),
        glassShadow = if (dark) Color.Black.copy(alpha = 0.32f) else Color(0xFF1B263B).copy(alpha = 0.08f),
        surfaceElevated = surface,
        surfaceElevated95 = surface.copy(alpha = 0.95f),
        surfaceElevated98 = surface.copy(alpha = 0.98f),
        inputBg = if (dark) Color(0xFF2A3346) else Color(0xFFF4F6F9),
        border = if (dark) Color(0xFF465066).copy(alpha = 0.65f) else Color(0xFFCBD0D8).copy(alpha = 0.7f),
        borderLight = if (dark) Color(0xFF465066).copy(alpha = 0.35f) else Color(0xFFCBD0D8).copy(alpha = 0.4f),
        divider = if (dark) Color(0xFF3A4358).copy(alpha = 0.7f) else Color(0xFFE2E5E9).copy(alpha = 0.8f),
        lineStrong = textTitle.copy(alpha = if (dark) 0.18f else 0.14f),
        lineSoft = textTitle.copy(alpha = if (dark) 0.10f else 0.07f),
        success = success,
        successSoft = success.copy(alpha = softAlpha),
        successText = pick(0xFF2E7D52, 0xFF7FD3A6),
        error = error,
        errorSoft = error.copy(alpha = softAlpha),
        errorText = pick(0xFFC0392B, 0xFFF0A29E),
        warning = warning,
        warningSoft = warning.copy(alpha = softAlpha),
        warningText = pick(0xFFB8860B, 0xFFEBC77A),
        info = info,
        infoSoft = info.copy(alpha = softAlpha),
        accent = pick(0xFF5B8DEF, 0xFF7AA0CD),
        secondary = pick(0xFF4A90D9, 0xFF6F93C4),
        tertiary = pick(0xFF7B68EE, 0xFF9B8CF0),
        dialogNeutralButtonBg = if (dark) Color(0xFF2F384C) else Color(0xFFEEF1F5),
        segmentedIdleBg = textTitle.copy(alpha = if (dark) 0.08f else 0.05f),
        segmentedIdleText = pick(0xFF8B95A5, 0xFF7E8AA0),
        segmentedActiveBg = surface,
        segmentedActiveText = primary,
        switchTrackOff = if (dark) Color(0xFF3A4358) else Color(0xFFD5DAE1),
        whiteOnColoredFill = Color.White,
        courseColors = courseColors,
    )
}

/**
 * [foreground] when it reaches [minRatio] contrast (WCAG) against [background]; otherwise
 * whichever of near-black and white contrasts more.
 */
fun dsReadableOn(foreground: Color, background: Color, minRatio: Float = 4.5f): Color {
    val bg = if (background.alpha < 1f) background.compositeOver(Color.White) else background
    val fg = if (foreground.alpha < 1f) foreground.compositeOver(bg) else foreground
    if (dsContrast(fg, bg) >= minRatio) return foreground
    val dark = Color(0xFF1B263B)
    return if (dsContrast(dark, bg) >= dsContrast(Color.White, bg)) dark else Color.White
}

/** WCAG contrast ratio of two opaque colors, 1..21. */
fun dsContrast(a: Color, b: Color): Float {
    val la = a.luminance()
    val lb = b.luminance()
    return (maxOf(la, lb) + 0.05f) / (minOf(la, lb) + 0.05f)
}

/** Text color to put on a fill of [background]: near-black on light fills, white on dark ones. */
fun dsOnBackground(background: Color): Color = dsReadableOn(Color.White, background)

/** [top] laid over [bottom], so a translucent fill shows as the color it ends up on screen. */
fun dsOver(top: Color, bottom: Color): Color = top.compositeOver(bottom)
