/*
 * Holds one poster color scheme's semantic colors and derives secondary ones through the
 * PosterColors alpha, mixing and contrast helpers. Tag colors default to header and header text,
 * and the focus ring to accentSoft, when not passed.
 */
package com.cyrovio.schedule.core.domain.poster

import android.graphics.Color

/**
 * 海报调色板：一份配色的全部语义颜色。
 *
 * 关键约束：[onPage] 以 4.5:1 为最低对比，[accentOnPage] 以 3:1 为最低对比。
 */
data class PosterPalette(
    val page: Int,
    val pageAlt: Int,
    val header: Int,
    val headerText: Int,
    val title: Int,
    val body: Int,
    val muted: Int,
    val accent: Int,
    val accentSoft: Int,
    val onAccent: Int,
    val gridLine: Int,
    val gridStrong: Int,
    val blockBase: Int,
    val blockBorder: Int,
    val footer: Int,
    val watermark: Int,
    val tagBg: Int = header,
    val tagText: Int = headerText,
    val focusRing: Int = accentSoft,
) {
    /** Header text at 72% alpha. */
    val headerMuted: Int get() = PosterColors.withAlpha(headerText, 0.72f)

    /** Low-emphasis page text. */
    val faint: Int get() = PosterColors.mix(muted, page, 0.52f)

    val badgeBg: Int get() = accentSoft
    /**
     * Computed the same way as accentOnPage, checking accent against page with the 3:1 threshold.
     */
    val badgeText: Int get() = PosterColors.readableOn(accent, page, minContrast = 3.0f)
    val texture: Int get() = PosterColors.withAlpha(title, 0.05f)
    /**
     * Shadows get stronger on dark pages: black at 0.42 alpha versus 0.13 on light ones.
     */
    val shadow: Int get() = PosterColors.withAlpha(
        Color.BLACK,
        if (PosterColors.isDark(page)) 0.42f else 0.13f,
    )
    val stamp: Int get() = accent
    /**
     * White highlights get fainter on dark pages: 0.20 alpha versus 0.48 on light ones.
     */
    val highlight: Int get() = PosterColors.withAlpha(Color.WHITE, if (PosterColors.isDark(page)) 0.20f else 0.48f)

    /**
     * Body and header text are checked at 4.5, and accent at the looser 3.0.
     */
    fun onPage(): Int = PosterColors.readableOn(body, page, minContrast = 4.5f)
    fun onHeader(): Int = PosterColors.readableOn(headerText, header, minContrast = 4.5f)
    fun accentOnPage(): Int = PosterColors.readableOn(accent, page, minContrast = 3.0f)
    /**
     * Returns the contrast ratio itself rather than an adjusted color.
     */
    fun accentContrast(): Float = PosterColors.contrast(onAccent, accent)
}
