/*
 * Gives composables read-only access to the active design palette's colors. Each getter reads
 * LocalDsPalette.current when it is called, so it can only be used during composition, and it
 * returns the palette of the nearest provider. If a different palette is provided, for example a
 * dark one, every property follows it without extra wiring. A few properties are aliases that
 * reuse another palette slot. The course lookup picks from the palette's course list by wrapped
 * index, and the readable helper passes its arguments to dsReadableOn.
 */
package com.cyrovio.schedule.compose.uikit

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object DsColor {
    /**
     * A getter rather than a stored value, so each read sees the palette currently provided
     * instead of one captured when the object was first used.
     */
    val palette: DsPalette
        @Composable get() = LocalDsPalette.current
    /**
     * Reads the flag from the same composition local as palette, so the flag and the colors always
     * come from one palette.
     */
    val isDark: Boolean
        @Composable get() = LocalDsPalette.current.isDark

    val primary: Color @Composable get() = palette.primary
    val primaryLight: Color @Composable get() = palette.primaryLight
    val primaryPress: Color @Composable get() = palette.primaryPress
    val primarySoft: Color @Composable get() = palette.primarySoft
    val onPrimary: Color @Composable get() = palette.onPrimary
    /** The brand color is the theme's primary. */
    val brand: Color @Composable get() = palette.primary

    val textTitle: Color @Composable get() = palette.textTitle
    val textBody: Color @Composable get() = palette.textBody
    val textHelper: Color @Composable get() = palette.textHelper
    val textPlaceholder: Color @Composable get() = palette.textPlaceholder
    /** Muted text (icons and captions beside helper text) is the helper tone. */
    val textMuted: Color @Composable get() = palette.textHelper

    val bgPage: Color @Composable get() = palette.bgPage
    val bgCard: Color @Composable get() = palette.bgCard
    val bgPress: Color @Composable get() = palette.bgPress
    val bgOverlay: Color @Composable get() = palette.bgOverlay

    val glass: Color @Composable get() = palette.glass
    val glassStrong: Color @Composable get() = palette.glassStrong
    val glassLight: Color @Composable get() = palette.glassLight
    val glassBorder: Color @Composable get() = palette.glassBorder
    val glassBorderStrong: Color @Composable get() = palette.glassBorderStrong
    val glassBorderSubtle: Color @Composable get() = palette.glassBorderSubtle
    val glassHighlight: Color @Composable get() = palette.glassHighlight
    val glassShadow: Color @Composable get() = palette.glassShadow

    /**
     * These three map to the surfaceElevated slots, so they follow the elevated surface colors
     * rather than bgPage or bgCard.
     */
    val surface: Color @Composable get() = palette.surfaceElevated
    val surface95: Color @Composable get() = palette.surfaceElevated95
    val surface98: Color @Composable get() = palette.surfaceElevated98
    val inputBg: Color @Composable get() = palette.inputBg

    val border: Color @Composable get() = palette.border
    val borderLight: Color @Composable get() = palette.borderLight
    val divider: Color @Composable get() = palette.divider

    val lineStrong: Color @Composable get() = palette.lineStrong
    val lineSoft: Color @Composable get() = palette.lineSoft

    val success: Color @Composable get() = palette.success
    val successSoft: Color @Composable get() = palette.successSoft
    val successText: Color @Composable get() = palette.successText

    val error: Color @Composable get() = palette.error
    val errorSoft: Color @Composable get() = palette.errorSoft
    val errorText: Color @Composable get() = palette.errorText

    val warning: Color @Composable get() = palette.warning
    val warningSoft: Color @Composable get() = palette.warningSoft
    val warningText: Color @Composable get() = palette.warningText

    val info: Color @Composable get() = palette.info
    val infoSoft: Color @Composable get() = palette.infoSoft

    val accent: Color @Composable get() = palette.accent
    val secondary: Color @Composable get() = palette.secondary
    val tertiary: Color @Composable get() = palette.tertiary

    val dialogNeutralButtonBg: Color @Composable get() = palette.dialogNeutralButtonBg

    val segmentedIdleBg: Color @Composable get() = palette.segmentedIdleBg
    val segmentedIdleText: Color @Composable get() = palette.segmentedIdleText
    val segmentedActiveBg: Color @Composable get() = palette.segmentedActiveBg
    val segmentedActiveText: Color @Composable get() = palette.segmentedActiveText

    val switchTrackOff: Color @Composable get() = palette.switchTrackOff

    val whiteOnColoredFill: Color @Composable get() = palette.whiteOnColoredFill

    /**
     * Returns one course color, so several courses can share a color when there are more courses
     * than palette entries.
     */
    @Composable
    fun course(colorIndex: Int): DsCourseColor {
        val courseColors = palette.courseColors
        // Wraps any index, including negative ones, into the palette's range
        val safeIndex = ((colorIndex % courseColors.size) + courseColors.size) % courseColors.size
        return courseColors[safeIndex]
    }

    /**
     * Passes the foreground, background and minRatio (4.5 by default) through to dsReadableOn
     * unchanged, so the result depends entirely on that function.
     */
    @Composable
    fun readable(
        foreground: Color,
        background: Color,
        minRatio: Float = 4.5f
    ): Color = dsReadableOn(foreground, background, minRatio)
}
