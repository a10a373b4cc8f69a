/*
 * Derives a set of related colors for one course block from a single fill color, using
 * PosterColors to darken, lighten, change alpha and pick contrasting text. fromFill darkens the
 * fill for text, border and accent bar, while fromDeepFill lightens it for the same roles.
 */
package com.cyrovio.schedule.core.domain.poster

/** Colors for one course block on a poster. */
data class PosterCoursePalette(
    val fill: Int,
    val softFill: Int,
    val border: Int,
    val text: Int,
    val muted: Int,
    val onFill: Int,
    val accentBar: Int,
) {
    companion object {
        /** Build a full block palette from an accent fill, keeping text readable against it. */
        fun fromFill(
            fill: Int,
            solidText: Int? = null,
            borderBoost: Float = 0.30f,
        ): PosterCoursePalette {
            // A non-null solidText replaces the automatic choice for text drawn directly on the
            // fill.
            val onFill = solidText ?: PosterColors.bestOn(fill)
            val border = PosterColors.darken(fill, borderBoost)
            // Main text starts from a deeper shade and gets a higher readableOn target than muted
            // text (0.62 and 6.5 against 0.40 and 4.5), so main text stays stronger than secondary
            // text.
            val text = PosterColors.readableOn(PosterColors.darken(fill, 0.62f), fill, 6.5f)
            val muted = PosterColors.readableOn(PosterColors.darken(fill, 0.40f), fill, 4.5f)
            return PosterCoursePalette(
                fill = fill,
                softFill = PosterColors.withAlpha(fill, 0.42f),
                border = border,
                text = text,
                muted = muted,
                onFill = onFill,
                accentBar = PosterColors.darken(fill, 0.45f),
            )
        }

        /** Palette for a deep fill, with lightened text and borders. */
        fun fromDeepFill(fill: Int): PosterCoursePalette {
            val text = PosterColors.lighten(fill, 0.72f)
            return PosterCoursePalette(
                fill = fill,
                softFill = PosterColors.withAlpha(fill, 0.72f),
                border = PosterColors.lighten(fill, 0.42f),
                text = text,
                muted = PosterColors.lighten(fill, 0.52f),
                onFill = PosterColors.bestOn(fill),
                accentBar = PosterColors.lighten(fill, 0.55f),
            )
        }
    }
}
