/*
 * Holds one immutable poster look: colours, type, texture, per-course colours and geometry
 * settings. Variants are built with copy, so withAccent and typographyScaled return new themes and
 * leave the receiver unchanged. They change separate fields, so they can be chained in either
 * order.
 */
package com.cyrovio.schedule.core.domain.poster

data class PosterTheme(
    val id: PosterThemeId,
    val label: String,
    val description: String,
    val dark: Boolean,
    val palette: PosterPalette,
    val typography: PosterTypography,
    val texture: PosterTextureSpec,
    val courseColors: List<PosterCoursePalette>,
    val cornerScale: Float = 1f,
    val blockAlpha: Float = 1f,
    val borderWidthPx: Float = 1.2f,
    val shadow: PosterShadowSpec = PosterShadowSpec(),
    val headerUsesAccent: Boolean = false,
    val tags: List<String> = emptyList(),
) {
    val isLight: Boolean get() = !dark

    val primaryText: Int get() = palette.title

    fun course(index: Int): PosterCoursePalette {
        // With no course colours, every index gets a palette built from one fixed fill instead of
        // failing on an empty list.
        if (courseColors.isEmpty()) return PosterCoursePalette.fromFill(0xFFE8EDF5.toInt())
        val n = courseColors.size
        // Wraps any index, negatives included, into 0 until n: with n = 4, index 6 gives 2 and
        // index -1 gives 3.
        val safe = ((index % n) + n) % n
        return courseColors[safe]
    }

    /** User accent override. Core tints automatically adapt to any accent. */
    fun withAccent(argb: Int): PosterTheme {
        val accent = PosterColors.opaque(argb)
        val onAccent = PosterColors.bestOn(accent)
        // The soft tint is the accent at 22% alpha on dark themes and 12% on light ones.
        val soft = PosterColors.withAlpha(accent, if (dark) 0.22f else 0.12f)
        // Tag colours follow the accent only when headerUsesAccent is set; otherwise they copy the
        // header colours.
        return copy(
            palette = palette.copy(
                tagBg = if (headerUsesAccent) accent else palette.header,
                tagText = if (headerUsesAccent) onAccent else palette.headerText,
                accent = accent,
                accentSoft = soft,
                onAccent = onAccent,
                focusRing = PosterColors.withAlpha(accent, if (dark) 0.34f else 0.28f),
            ),
        )
    }

    /** User font-size scale; only typography changes, geometry is untouched. */
    fun typographyScaled(factor: Float): PosterTheme =
        copy(typography = typography.scaled(factor))

    fun textureNormalized(): PosterTextureSpec = texture.normalized()

    companion object {
        /** Label followed by a dark/light hint. */
        fun describe(theme: PosterTheme): String =
            "${theme.label}（${if (theme.dark) "深色" else "浅色"}）"
    }
}
