/*
 * Lists three demo modes, each pairing a display label with a one-character glyph.
 */
package com.cyrovio.schedule.compose.adaptive

internal enum class DemoMode(
    val label: String,
    val glyph: String,
) {
    Courses(
        label = "课程",
        glyph = "课",
    ),
    Catalogue(
        label = "目录",
        glyph = "目",
    ),
    PaneLab(
        label = "窗格",
        glyph = "窗",
    ),
}
