/*
 * Defines the app's Material 3 light and dark colour schemes and the AhutTheme composable that
 * wraps content in them. AhutTheme picks a scheme by mode, can recolour its primary roles with a
 * colour the caller supplies, builds a fixed set of corner shapes, and derives a matching DS
 * palette that gets the same override. The palette is provided through LocalDsPalette and the mode
 * is written to AhutTokens.isDark, so Material components and DS-based components below it follow
 * one mode and one accent.
 */
package com.cyrovio.schedule.compose.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.LocalDsPalette
import com.cyrovio.schedule.compose.uikit.dsBuildPalette

/**
 * Used as the primary of LightColors, while AhutPrimaryDark below is the primary of DarkColors.
 */
val AhutPrimary = Color(0xFF3D5A80)
val AhutPrimaryDark = Color(0xFF7AA0CD)

/**
 * Roles not named here keep the defaults that lightColorScheme supplies, for example tertiary.
 */
private val LightColors = lightColorScheme(
    primary = AhutPrimary,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDCE6F5),
    onPrimaryContainer = Color(0xFF1B2A40),
    secondary = Color(0xFF5B6B82),
    onSecondary = Color.White,
    background = Color(0xFFF0F2F5),
    onBackground = Color(0xFF1B263B),
    surface = Color.White,
    onSurface = Color(0xFF2A3345),
    surfaceVariant = Color(0xFFEDF1F7),
    onSurfaceVariant = Color(0xFF6B7488),
    error = Color(0xFFC0423F),
    onError = Color.White,
    outline = Color(0xFFC9D2E0),
)

/**
 * As with the light scheme, any role left out here keeps the default that darkColorScheme
 * supplies.
 */
private val DarkColors = darkColorScheme(
    primary = AhutPrimaryDark,
    onPrimary = Color(0xFF10202F),
    primaryContainer = Color(0xFF2A3B52),
    onPrimaryContainer = Color(0xFFD9E3F2),
    secondary = Color(0xFFA9B6C9),
    onSecondary = Color(0xFF17212C),
    background = Color(0xFF0F1216),
    onBackground = Color(0xFFE4E8EF),
    surface = Color(0xFF1A1F26),
    onSurface = Color(0xFFE4E8EF),
    surfaceVariant = Color(0xFF262C34),
    onSurfaceVariant = Color(0xFF9AA4B3),
    error = Color(0xFFE58C88),
    onError = Color(0xFF3A0F0E),
    outline = Color(0xFF3A424C),
)

@Composable
fun AhutTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    primaryOverride: Color? = null,
    content: @Composable () -> Unit,
) {
    val base = if (darkTheme) DarkColors else LightColors
    // An override changes only three roles: primary, primaryContainer (the override at 22%
    // opacity) and onPrimaryContainer (a fixed colour for each mode). onPrimary is kept from the
    // base scheme, so text drawn on the overridden primary still uses the base scheme's colour.
    val scheme = if (primaryOverride != null) base.copy(
        primary = primaryOverride,
        primaryContainer = primaryOverride.copy(alpha = 0.22f),
        onPrimaryContainer = if (darkTheme) Color(0xFFE4E8EF) else Color(0xFF1B2A40),
    ) else base

    // Radii rise from 8 dp for extraSmall to 28 dp for extraLarge, and the set is the same
    // whatever the mode or override.
    val shapes = Shapes(
        extraSmall = RoundedCornerShape(8.dp),
        small = RoundedCornerShape(10.dp),
        medium = RoundedCornerShape(16.dp),
        large = RoundedCornerShape(22.dp),
        extraLarge = RoundedCornerShape(28.dp),
    )

    // The DS palette and the AhutTokens getters follow the same mode, and a custom primary tints
    // the DS primary roles as it does the Material scheme.
    val palette = remember(darkTheme, primaryOverride) {
        // remember is keyed on both inputs, so the palette is rebuilt only when the mode or the
        // override changes. With an override, primarySoft uses alpha 0.22 in dark mode and 0.12 in
        // light mode, so the same override gives a more opaque soft fill in dark mode.
        val p = dsBuildPalette(darkTheme)
        if (primaryOverride == null) p else p.copy(
            primary = primaryOverride,
            primarySoft = primaryOverride.copy(alpha = if (darkTheme) 0.22f else 0.12f),
            segmentedActiveText = primaryOverride,
        )
    }
    // SideEffect runs after each successful composition, so AhutTokens.isDark is written only once
    // this composition commits, not during it. Anything that reads it within the same pass can
    // still see the previous mode.
    SideEffect { AhutTokens.isDark = darkTheme }

    // The DS palette is provided outside MaterialTheme, so content can read both LocalDsPalette
    // and the Material scheme and shapes.
    CompositionLocalProvider(LocalDsPalette provides palette) {
        MaterialTheme(colorScheme = scheme, shapes = shapes, content = content)
    }
}
