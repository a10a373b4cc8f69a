/*
 * Holds one laid-out poster text line: its text, bounding box, baseline and font styling, with
 * isEmpty true for blank text.
 */
package com.cyrovio.schedule.core.domain.poster

/** 单条已排版文本行。 */
data class PosterTextLine(
    val role: PosterTextRole,
    val text: String,
    val bounds: PosterBox,
    val baselineY: Float,
    val sizePx: Float,
    val weight: PosterWeight,
    val family: PosterFontFamily,
    val color: Int,
    val letterSpacingEm: Float = 0f,
    val italic: Boolean = false,
    val truncated: Boolean = false
) {
    val isEmpty: Boolean get() = text.isBlank()
}
