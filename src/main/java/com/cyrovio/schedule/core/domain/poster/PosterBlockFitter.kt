/*
 * Lays out one course block inside its rectangle by stacking an optional custom badge, the wrapped
 * title, a meta line, an optional inline week line and an optional note. A running y cursor
 * carries the vertical position through these steps, so their order decides what is left out first
 * when space runs out. The week range becomes a top-end badge when the block is large enough;
 * otherwise its height is reserved while fitting the title. The result reports the inset area, the
 * lines that remain, both badges, whether the title was truncated and whether any content was left
 * out.
 */
package com.cyrovio.schedule.core.domain.poster

/**
 * Layout each course block as an isolated sub-canvas:
 * badges + title + meta + optional note, clamped to the block rect.
 */
object PosterBlockFitter {
    fun fit(
        course: PosterCourse,
        bounds: PosterBox,
        palette: PosterCoursePalette,
        theme: PosterTheme,
        template: PosterTemplate,
        fields: PosterFields,
        profile: PosterLayoutProfile,
        unit: Float,
        canvasWidth: Int,
        @Suppress("UNUSED_PARAMETER") week: Int,
    ): PosterBlockFit {
        // Padding scales with the template and unit, never below 2 px before the profile factor,
        // which is clamped to 0.7–1.5; e.g. template paddingScale 1, unit 1 and profile 1 gives 8
        // px per side.
        val pad = (8f * template.profile.paddingScale * unit).coerceAtLeast(2f) *
            profile.paddingScale.coerceIn(0.7f, 1.5f)
        val inner = bounds.inset(pad, pad)
        // A block too small to hold anything returns no labels and is flagged as dropped.
        if (inner.width <= 1f || inner.height <= 1f) {
            return PosterBlockFit(inner, emptyList(), null, null, titleTruncated = false, dropped = true)
        }
        val lines = mutableListOf<PosterTextLine>()
        var y = inner.top
        var truncated = false
        var overflow = false

        val ty = theme.typography
        // Title size starts from the theme size for this canvas width, then is capped to 19% of
        // the inner width and 36% of its height, with a 7·unit floor that wins over both caps;
        // e.g. inner 100×50 at unit 1 caps it at 18 px.
        var titlePx = ty.courseTitle.sizePx(canvasWidth, profile.fontScale)
            .coerceAtMost(inner.width * 0.19f)
            .coerceAtMost(inner.height * 0.36f)
            .coerceAtLeast(7f * unit)
        val metaBasePx = ty.courseMeta.sizePx(canvasWidth, profile.fontScale)
            .coerceAtMost(inner.width * 0.115f)
            .coerceAtLeast(6.5f * unit)
        val badgePx = ty.courseWeeks.sizePx(canvasWidth, profile.fontScale)
            .coerceIn(6.5f * unit, 13f * unit)

        // The custom badge needs the field switched on, non-blank text and at least 34·unit of
        // inner height.
        val badgeText = course.badge
            .takeIf { fields.showBadges && !it.isNullOrBlank() && inner.height >= 34f * unit }
        val primaryBadge = badgeText?.let {
            // Badge text is cut to one line within 55% of the width; the pill adds 1.2 times the
            // badge size as padding, is capped at 72% of the width and is 1.55 times the badge
            // size tall.
            PosterTextMetrics.singleLine(it, inner.width * 0.55f, badgePx, ty.badge)
        }?.takeIf { it.isNotBlank() }?.let { short ->
            val w = (PosterTextMetrics.measure(short, badgePx, ty.badge.weight, 0.04f) +
                badgePx * 1.2f).coerceAtMost(inner.width * 0.72f)
            PosterBadgeMark(
                text = short,
                bounds = PosterBox(inner.left, y, inner.left + w, y + badgePx * 1.55f),
                background = blockBadgeBackground(template, palette, theme, custom = true),
                textColor = blockBadgeText(template, palette, theme, custom = true),
                corner = PosterBadgeCorner.TopStart,
                textSizePx = badgePx,
                weight = ty.badge.weight,
            )
        }
        // Moving the cursor below the badge with a 2·unit gap keeps the title from starting inside
        // the badge band.
        if (primaryBadge != null) y = primaryBadge.bounds.bottom + 2f * unit

        val weekLabel = if (fields.showWeeks && course.weeks.isNotEmpty()) {
            PosterWeekLabel.format(course.weeks.toSet())
        } else ""
        val weekBadgePx = badgePx
        val weekBadgeH = weekBadgePx * 1.6f
        var weekBadge: PosterBadgeMark? = null
        var weekInlineReserve = 0f
        if (weekLabel.isNotBlank()) {
            // Labels of up to nine characters are shown as formatted; longer ones switch to the
            // short form with the 周 suffix.
            val compact = if (weekLabel.length <= 9) weekLabel else "${PosterWeekLabel.short(course.weeks.toSet())}周"
            val w = (PosterTextMetrics.measure(compact, weekBadgePx, ty.badge.weight, 0.02f) +
                weekBadgePx * 1.25f)
            // The week badge sits in the top-end corner only when the block is at least 42·unit
            // tall and the badge fits in 72% of the width; otherwise its height is reserved at the
            // bottom, so the title loop leaves room for an inline week line.
            if (inner.height >= 42f * unit && w <= inner.width * 0.72f) {
                weekBadge = PosterBadgeMark(
                    text = compact,
                    bounds = PosterBox(inner.right - w, inner.top, inner.right, inner.top + weekBadgeH),
                    background = blockBadgeBackground(template, palette, theme, custom = false),
                    textColor = blockBadgeText(template, palette, theme, custom = false),
                    corner = PosterBadgeCorner.TopEnd,
                    textSizePx = weekBadgePx,
                    weight = ty.badge.weight,
                )
            } else {
                weekInlineReserve = weekBadgeH
            }
        }

        val titleStartY = if (primaryBadge != null) primaryBadge.bounds.bottom + 2f * unit else inner.top
        var titleTop = titleStartY
        // With a top-end week badge the title stops 4·unit left of it, but never narrows below 35%
        // of the inner width.
        val titleWidth = if (weekBadge != null) {
            (weekBadge.bounds.left - inner.left - 4f * unit).coerceAtLeast(inner.width * 0.35f)
        } else {
            inner.width
        }
        var titleLines = listOf(course.displayName)
        // Two title lines are allowed only when the profile permits more than one and the block is
        // at least 104·unit tall and 110·unit wide; the profile limit then caps the result.
        var titleMax = if (profile.titleMaxLines > 1 && inner.height >= 68f * unit && inner.height >= 104f * unit && inner.width >= 110f * unit) 2 else 1
        titleMax = titleMax.coerceAtMost(profile.titleMaxLines)
        // Up to eight attempts: each wraps to as many lines as the remaining height allows and
        // stops once the lines fit or the size has reached its floor; otherwise it first drops to
        // a single line, then shrinks the size by 12%, e.g. 20 px becomes 17.6 px, then about 15.5
        // px.
        for (attempt in 0..7) {
            val maxByHeight = (((inner.bottom - titleTop - weekInlineReserve) / PosterTextMetrics.lineHeight(titlePx, ty.courseTitle))).toInt().coerceAtLeast(1)
            val maxLines = minOf(titleMax, maxByHeight)
            titleLines = PosterTextMetrics.wrap(course.displayName, titleWidth, titlePx, ty.courseTitle, maxLines)
            if (titleLines.isNotEmpty() &&
                (titleLines.size * PosterTextMetrics.lineHeight(titlePx, ty.courseTitle) <= inner.bottom - titleTop - weekInlineReserve ||
                    titlePx <= 7f * unit)
            ) break
            if (titleMax > 1 && titleLines.size > 1) titleMax = 1 else titlePx = (titlePx * 0.88f).coerceAtLeast(7f * unit)
        }
        // If wrapping produced nothing, a single truncated line is used so the title is not
        // missing.
        if (titleLines.isEmpty()) {
            val only = PosterTextMetrics.truncate(course.displayName, titleWidth, ty.courseTitle, titlePx)
            titleLines = listOf(only)
        }
        for (line in titleLines) {
            val lh = PosterTextMetrics.lineHeight(titlePx, ty.courseTitle)
            // Only a line equal to the last line can be marked truncated, either because it ends
            // with an ellipsis or because it still measures wider than the title width.
            val isTruncated = line == titleLines.last() &&
                (line.endsWith("…") || PosterTextMetrics.measure(line, titlePx, ty.courseTitle.weight, ty.courseTitle.letterSpacingEm) > titleWidth)
            truncated = truncated || isTruncated
            lines += PosterTextLine(
                role = PosterTextRole.CourseTitle,
                text = line,
                bounds = PosterBox(inner.left, y, inner.left + titleWidth, y + lh),
                baselineY = y + PosterTextMetrics.ascent(titlePx) + (lh - titlePx) * 0.32f,
                sizePx = titlePx,
                weight = ty.courseTitle.weight,
                family = ty.courseTitle.family,
                color = palette.text,
                letterSpacingEm = ty.courseTitle.letterSpacingEm,
                italic = ty.courseTitle.italic,
                truncated = isTruncated,
            )
            y += lh
        }

        val meta = buildMeta(course, fields)
        if (meta.isNotBlank()) {
            // When the week label is inline, 1.7 times the badge size is held back at the bottom
            // for it; if even one meta line will not fit, meta is skipped and the block counts as
            // overflowed.
            if (y + PosterTextMetrics.lineHeight(metaBasePx, ty.courseMeta) > inner.bottom - if (weekInlineReserve > 0f) badgePx * 1.7f else 0f) {
                overflow = true
            } else {
                // At most two meta lines are placed, and the loop stops at the first one that
                // would cross the held-back bottom.
                for (line in PosterTextMetrics.wrap(meta, inner.width, metaBasePx, ty.courseMeta, maxLines = 2).take(2)) {
                    val lh = PosterTextMetrics.lineHeight(metaBasePx, ty.courseMeta)
                    if (y + lh > inner.bottom - if (weekInlineReserve > 0f) badgePx * 1.7f else 0f) {
                        overflow = true
                        break
                    }
                    lines += PosterTextLine(
                        role = PosterTextRole.CourseMeta,
                        text = line,
                        bounds = PosterBox(inner.left, y, inner.right, y + lh),
                        baselineY = y + PosterTextMetrics.ascent(metaBasePx) + (lh - metaBasePx) * 0.32f,
                        sizePx = metaBasePx,
                        weight = ty.courseMeta.weight,
                        family = ty.courseMeta.family,
                        color = palette.muted,
                        letterSpacingEm = ty.courseMeta.letterSpacingEm,
                    )
                    y += lh
                }
            }
        }

        if (weekInlineReserve > 0f && weekLabel.isNotBlank()) {
            // The inline week line takes exactly the reserved height and is truncated to the full
            // inner width.
            val wy = y + weekInlineReserve
            if (wy <= inner.bottom) {
                val label = PosterTextMetrics.truncate(weekLabel, inner.width, ty.courseWeeks, badgePx)
                lines += PosterTextLine(
                    role = PosterTextRole.CourseWeeks,
                    text = label,
                    bounds = PosterBox(inner.left, y, inner.right, wy),
                    baselineY = y + PosterTextMetrics.ascent(badgePx) + (weekInlineReserve - badgePx) * 0.3f,
                    sizePx = badgePx,
                    weight = ty.courseWeeks.weight,
                    family = ty.courseWeeks.family,
                    color = palette.muted,
                    letterSpacingEm = ty.courseWeeks.letterSpacingEm,
                )
                y = wy
            } else overflow = true
        }

        // The note is only considered when its field is on and the text is not blank.
        val note = course.note.takeIf { fields.showNote && !it.isNullOrBlank() }
        if (note != null) {
            // Note size is capped at 8.5% of the inner width with a 6·unit floor, and a single
            // clipped line is placed only if it fits below everything else.
            val notePx = ty.note.sizePx(canvasWidth, profile.fontScale).coerceAtMost(inner.width * 0.085f).coerceAtLeast(6f * unit)
            val lh = PosterTextMetrics.lineHeight(notePx, ty.note)
            if (y + lh <= inner.bottom) {
                val clipped = PosterTextMetrics.singleLine(note, inner.width, notePx, ty.note)
                lines += PosterTextLine(
                    role = PosterTextRole.Note,
                    text = clipped,
                    bounds = PosterBox(inner.left, y, inner.right, y + lh),
                    baselineY = y + PosterTextMetrics.ascent(notePx) + (lh - notePx) * 0.3f,
                    sizePx = notePx,
                    weight = ty.note.weight,
                    family = ty.note.family,
                    color = palette.muted,
                    letterSpacingEm = ty.note.letterSpacingEm,
                    italic = ty.note.italic,
                    truncated = clipped.endsWith("…"),
                )
            } else overflow = true
        }

        // Keep title clear of primary + week badge bands (inner-relative).
        val adjusted = lines.map { line ->
            when {
                // Title lines that start above the custom badge's bottom are pushed down to it,
                // and those reaching under the week badge are cut at its left edge; for each line
                // only the first matching rule applies.
                primaryBadge != null && line.role == PosterTextRole.CourseTitle && line.bounds.top < primaryBadge.bounds.bottom -> line.copy(
                    bounds = line.bounds.copy(top = primaryBadge.bounds.bottom),
                )
                weekBadge != null && line.role == PosterTextRole.CourseTitle && line.bounds.right > weekBadge.bounds.left -> line.copy(
                    bounds = line.bounds.copy(right = weekBadge.bounds.left),
                )
                else -> line
            }
        }
        return PosterBlockFit(
            innerBounds = inner,
            labels = adjusted.filter { it.bounds.width > 1f && it.bounds.height > 1f && it.text.isNotBlank() },
            weekBadge = weekBadge,
            cornerBadge = primaryBadge,
            titleTruncated = truncated,
            dropped = overflow,
        )
    }

    /**
     * Badge fill depends on block style: on solid styles custom badges get a stronger on-fill tint
     * than week badges, while other styles give custom badges an accent tint and week badges the
     * theme badge color or the course soft fill.
     */
    private fun blockBadgeBackground(
        template: PosterTemplate,
        palette: PosterCoursePalette,
        theme: PosterTheme,
        custom: Boolean,
    ): Int = when (template.blockStyle) {
        PosterBlockStyle.SOLID, PosterBlockStyle.MAGAZINE_SOLID -> PosterColors.withAlpha(
            palette.onFill,
            if (custom) 0.24f else 0.18f,
        )
        PosterBlockStyle.OUTLINE -> if (custom) PosterColors.withAlpha(theme.palette.accent, 0.16f) else PosterColors.withAlpha(theme.palette.badgeBg, 1f)
        PosterBlockStyle.GLASS -> PosterColors.withAlpha(theme.palette.badgeBg, if (custom) 0.9f else 0.9f)
        else -> if (custom) PosterColors.withAlpha(theme.palette.accent, 0.14f) else palette.softFill
    }

    /**
     * Text color pairs with blockBadgeBackground: on-fill text for solid styles, accent for custom
     * badges on outline and default styles, and theme badge text or course text otherwise.
     */
    private fun blockBadgeText(
        template: PosterTemplate,
        palette: PosterCoursePalette,
        theme: PosterTheme,
        custom: Boolean,
    ): Int = when (template.blockStyle) {
        PosterBlockStyle.SOLID, PosterBlockStyle.MAGAZINE_SOLID -> palette.onFill
        PosterBlockStyle.OUTLINE -> if (custom) theme.palette.accent else theme.palette.badgeText
        PosterBlockStyle.GLASS -> theme.palette.badgeText
        else -> if (custom) theme.palette.accent else palette.text
    }

    /**
     * Joins sections, location and teacher with a middle dot, skipping disabled or blank parts;
     * e.g. sections 3 to 4 in room A101 gives "3-4节 · A101", a single section prints only once,
     * and all parts off gives an empty string, so no meta line is placed.
     */
    private fun buildMeta(course: PosterCourse, fields: PosterFields): String {
        val parts = mutableListOf<String>()
        if (fields.showTimeRange) {
            parts += if (course.startSection == course.endSection) {
                "${course.startSection}节"
            } else {
                "${course.startSection}-${course.endSection}节"
            }
        }
        if (fields.showLocation && course.location.isNotBlank()) parts += course.location
        if (fields.showTeacher && course.teacher.isNotBlank()) parts += course.teacher
        return parts.joinToString(" · ")
    }
}
