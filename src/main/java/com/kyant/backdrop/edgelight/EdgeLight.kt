package com.kyant.backdrop.edgelight

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Creates and remembers an [EdgeLight] with default properties.
 *
 * This function provides a standard, theme-aware [EdgeLight] suitable for most
 * common card and container use cases. It automatically adjusts the glow color and width
 * based on whether the UI is in a light or dark theme.
 * The appearance can be further customized using the [transform] lambda for more advanced effects.
 *
 * @param color An optional color passed on to [transform].
 * @param isLight A boolean indicating if the current theme is light (`true`) or dark (`false`).
 * @param transform A lambda for applying further custom modifications to the [EdgeLight] instance.
 *
 * @return An [EdgeLight] instance with the configured or calculated border properties.
 */
@Composable
fun rememberDefaultEdgeLight(
    color: Color? = null,
    isLight: Boolean = isSystemLightTheme(),
    transform: EdgeLight.(
        isLight: Boolean,
        color: Color?
    ) -> EdgeLight = { _, _ -> this },
): EdgeLight {
    val defaultGlowColor =
        if (isLight) Color.White.copy(0.6f)
        else Color.White.copy(0.2f)
    // Theme-dependent, 0.24dp in light and 0.34dp in dark, while glowWidth stays 0.4dp in both.
    val lightGlowWidth = if (isLight) 0.24f.dp else 0.34f.dp
    val glowWidth = 0.4f.dp

    // Only isLight and color are keys, so a new transform lambda takes effect only once one of
    // them changes. The base values depend only on isLight, so they stay in step with the cached
    // result.
    return remember(isLight, color) {
        // transform runs on the Uniform base with this as receiver. The default lambda returns
        // that base unchanged.
        EdgeLight
            .Uniform(defaultGlowColor, lightGlowWidth, glowWidth)
            .transform(isLight, color)
    }
}

/**
 * Creates and remembers an [EdgeLight] instance specifically designed for course cards.
 *
 * This function provides a pre-configured [EdgeLight.CourseCard] with a fixed
 * default glow color. It offers convenience for course cards
 * in the UI and lets you customize it further with the [transform] lambda if needed.
 *
 * @param color An optional color passed on to [transform].
 * @param isLight A boolean indicating whether the current theme is light (`true`) or dark (`false`).
 * @param transform A lambda to further customize the [EdgeLight] instance.
 *
 * @return An [EdgeLight] instance styled for course cards.
 */
@Composable
fun rememberCourseCardEdgeLight(
    color: Color? = null,
    isLight: Boolean = isSystemLightTheme(),
    transform: EdgeLight.(
        isLight: Boolean,
        color: Color?
    ) -> EdgeLight = { _, _ -> this },
): EdgeLight {
    // Fixed for both themes; isLight reaches only transform.
    val defaultGlowColor = Color.White.copy(0.12f)

    // transform is not a key; a changed lambda applies only when isLight or color changes.
    return remember(isLight, color) {
        EdgeLight
            .CourseCard(defaultGlowColor)
            .transform(isLight, color)
    }
}

/**
 * Creates and remembers a standard [EdgeLight] for generic card components.
 *
 * This function returns a [EdgeLight.Card] pre-configured with a fixed
 * default glow color. It is suited for common card usage, allowing further
 * customization through the [transform] lambda for advanced scenarios.
 *
 * @param color An optional color passed on to [transform].
 * @param isLight Indicates if the current theme is light (`true`) or dark (`false`).
 * @param transform A lambda to modify the [EdgeLight] instance further.
 *
 * @return An [EdgeLight] instance styled for generic card components.
 */
@Composable
fun rememberCardEdgeLight(
    color: Color? = null,
    isLight: Boolean = isSystemLightTheme(),
    transform: EdgeLight.(
        isLight: Boolean,
        color: Color?
    ) -> EdgeLight = { _, _ -> this },
): EdgeLight {
    val defaultGlowColor = Color.White.copy(0.2f)

    // transform is not a key; a changed lambda applies only when isLight or color changes.
    return remember(isLight, color) {
        EdgeLight
            .Card(defaultGlowColor)
            .transform(isLight, color)
    }
}
