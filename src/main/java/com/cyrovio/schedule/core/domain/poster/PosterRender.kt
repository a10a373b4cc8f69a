/*
 * Turns a finished poster layout, theme, template and text copy into a flat list of drawing nodes
 * plus tap regions for a weekly schedule poster. build runs the draw steps in a fixed sequence,
 * and each step appends shapes and text to one shared NodeBuilder. The call order therefore sets
 * the order of the node list, from page background through grid and course blocks to decorations.
 * Template fields (id, header, grid, block and badge styles, decoration flags) and theme flags
 * choose which branches run. Most text goes through addFittedText, which wraps and shrinks text
 * into a box and returns the y where it ended, so callers can stack rows; nearly every length is a
 * design value times layout.geometry.unit.
 */
package com.cyrovio.schedule.core.domain.poster

import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.tan
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Holds no state between calls. Everything for one render lives in the NodeBuilder created inside
 * build, so two builds never share a node list.
 */
object PosterRender {

    /**
     * Produces the model in three phases: drawing into a builder sized to the canvas, building one
     * hit region per laid-out block, then validating. Validation never discards the model; any
     * problems it reports are appended to the warnings and the model is still returned.
     */
    fun build(
        spec: PosterSpec,
        theme: PosterTheme,
        template: PosterTemplate,
        input: PosterInput,
        copy: PosterCopy,
        layout: PosterLayoutResult,
        export: PosterExportPlan,
    ): PosterRenderModel {
        // Canvas size and unit come from the layout's geometry, so the drawing always matches the
        // coordinates the layout computed for headers, days, sections and blocks.
        val canvas = layout.geometry.canvas
        val unit = layout.geometry.unit
        val nodes = NodeBuilder(canvas.widthPx, canvas.heightPx)
        val warnings = mutableListOf<String>()
        // These calls run in the order their nodes are appended: background and texture, page
        // atmosphere, header, week strip, day headers, grid, section labels, blocks with badges
        // and text, footer with watermark, then decorations. Reordering a call moves all of its
        // nodes relative to the others. For example, calling drawGrid after drawBlocks would place
        // the grid lines after the block fills in the list.
        drawBackground(nodes, canvas, theme)
        drawTexture(nodes, canvas, theme, unit)
        drawPageAtmosphere(nodes, layout, theme, template, unit)
        drawHeader(nodes, layout, theme, template, copy, unit)
        drawWeekStrip(nodes, layout, theme, template, copy, unit)
        drawDayHeaders(nodes, layout, theme, template, unit)
        drawGrid(nodes, layout, theme, template, unit)
        drawSectionLabels(nodes, layout, theme, template, unit)
        drawBlocks(nodes, layout, theme, template, unit)
        drawFooter(nodes, layout, theme, template, copy, export, unit)
        drawDecorations(nodes, layout, theme, template, copy, export, unit)

        // Creates one region per block, in layout.blocks order, bounded by exactly the block
        // rectangle. The id is built from the course id, so a course laid out as several blocks
        // yields several regions that share an id and a courseId. The payload is the course
        // description from PosterText.
        val hitRegions = layout.blocks.map { block ->
            PosterHitRegion(
                id = "hit_${block.course.id}",
                bounds = block.bounds,
                courseId = block.course.id,
                payload = PosterText.courseDescription(block.course),
            )
        }
        // The model-level background is always palette.page, even for dark themes, where the "bg"
        // node is a gradient that starts from that colour.
        val model = PosterRenderModel(
            widthPx = canvas.widthPx,
            heightPx = canvas.heightPx,
            background = theme.palette.page,
            nodes = nodes.nodes.toList(),
            hitRegions = hitRegions,
            warnings = warnings,
        )
        // validate returns a list of messages; an empty list means the model is returned
        // unchanged. Otherwise a copy is returned with those messages appended after the existing
        // warnings.
        val invalid = model.validate()
        return if (invalid.isEmpty()) model else model.copy(warnings = model.warnings + invalid)
    }

    /**
     * Paints the full-canvas base layer under the key "bg", plus an optional top wash for light
     * themes.
     */
    private fun drawBackground(nodes: NodeBuilder, canvas: PosterCanvasSize, theme: PosterTheme) {
        val rect = PosterBox(0f, 0f, canvas.widthPx, canvas.heightPx)
        // Dark themes get a 115° gradient from page to pageAlt darkened by 0.25 instead of a flat
        // page fill.
        if (theme.dark) {
            nodes.gradient(
                bounds = rect,
                startColor = theme.palette.page,
                endColor = PosterColors.darken(theme.palette.pageAlt, 0.25f),
                angleDeg = 115f,
                key = "bg",
            )
        } else {
            nodes.rect(rect, fill = theme.palette.page, key = "bg")
        }
        // theme.dark and theme.isLight are tested separately, so the wash depends only on isLight,
        // not on which base was drawn. It covers the top 42% of the canvas (806.4 px of a 1920 px
        // tall canvas) and fades the highlight colour from 35% alpha to fully transparent.
        if (theme.isLight) {
            nodes.gradient(
                bounds = PosterBox(0f, 0f, rect.width, rect.height * 0.42f),
                startColor = PosterColors.withAlpha(theme.palette.highlight, 0.35f),
                endColor = PosterColors.withAlpha(theme.palette.highlight, 0f),
                angleDeg = 90f,
                key = "bg_top_light",
            )
        }
    }

    /**
     * Lays a repeating or scattered pattern over the whole canvas, chosen by the normalized
     * texture's kind. An invisible texture draws nothing. The colour's alpha is set once from
     * texture.opacity. Each kind bounds its node count with a loop cap or a clamped count.
     */
    private fun drawTexture(nodes: NodeBuilder, canvas: PosterCanvasSize, theme: PosterTheme, unit: Float) {
        val texture = theme.textureNormalized()
        if (!texture.visible) {
            return
        }
        val color = PosterColors.withAlpha(texture.color, texture.opacity)
        val w = canvas.widthPx.toFloat()
        val h = canvas.heightPx.toFloat()
        // Spacing is floored at 10 px after unit scaling, so the grid loops always advance by a
        // usable step. For example, spacingPx 3 at unit 2 gives 6, which is raised to 10.
        val spacing = maxOf(texture.spacingPx * unit, 10f)
        when (texture.kind) {
            PosterTextureKind.NONE -> Unit
            PosterTextureKind.DOT_GRID -> {
                // Dot rows start half a spacing in, and odd rows shift right by another half
                // spacing, which staggers the dots. With spacing 24, row 0 starts at x 12 and row
                // 1 at x 24. Rows and columns are each capped at 90, so at most 8100 dots.
                var y = spacing * 0.5f
                var row = 0
                while (y < h && row < 90) {
                    var x = spacing * 0.5f + if (row % 2 == 1) spacing * 0.5f else 0f
                    var col = 0
                    while (x < w && col < 90) {
                        // The dot radius is 0.7 of the scaled thickness, but never below 0.8 px,
                        // so thin textures still produce visible dots.
                        nodes.circle(x, y, maxOf(0.8f, texture.thicknessPx * unit * 0.7f), fill = color, key = "tex_dot")
                        x += spacing
                        col += 1
                    }
                    y += spacing
                    row += 1
                }
            }
            PosterTextureKind.FINE_GRID -> {
                // Vertical lines start one spacing from the left edge, so no line is drawn on x =
                // 0. Vertical and horizontal lines are each capped at 100.
                var x = spacing
                var col = 0
                while (x < w && col < 100) {
                    nodes.line(x, 0f, x, h, color, texture.thicknessPx * unit * 0.7f, key = "tex_v")
                    x += spacing
                    col += 1
                }
                var y = spacing
                var row = 0
                while (y < h && row < 100) {
                    nodes.line(0f, y, w, y, color, texture.thicknessPx * unit * 0.7f, key = "tex_h")
                    y += spacing
                    row += 1
                }
            }
            PosterTextureKind.DIAGONAL -> {
                // slope is the horizontal distance between a line's top end and its bottom end,
                // h·tan(angle). For h = 1000 and 30°, slope ≈ 577, so each line runs from (x, 0)
                // to (x + 577, 1000).
                val slope = (h * tan(Math.toRadians(texture.angleDeg.toDouble()))).toFloat()
                // Starting at −|slope| − h puts the first lines well left of the canvas, whichever
                // way the lines lean, so lines whose lower end leans into view are included. The
                // loop stops at x = w + h or after 160 lines.
                var x = -abs(slope) - h
                var count = 0
                while (x < w + h && count < 160) {
                    nodes.line(x, 0f, x + slope, h, color, texture.thicknessPx * unit, key = "tex_diag")
                    x += spacing
                    count += 1
                }
            }
            PosterTextureKind.PAPER_FIBER -> {
                // Each fiber takes four values from this generator in a fixed order: x, y, length
                // and tilt. Adding or reordering a draw therefore shifts every later fiber.
                val random = Lcg(texture.seed)
                // The fiber count is 60 + density·160, rounded and clamped to 40..220. Density 0.5
                // gives 140, density 1 gives 220, and density −1 gives −100, which is raised to
                // 40.
                val fibers = (60 + texture.density * 160).roundToInt().coerceIn(40, 220)
                repeat(fibers) {
                    val x = random.nextFloat() * w
                    val y = random.nextFloat() * h
                    // Length is 8 to 42 before unit scaling. Tilt is −0.25 to 0.25, so a fiber
                    // rises or falls by at most a quarter of its length.
                    val len = (random.nextFloat() * 34f + 8f) * unit
                    val angle = (random.nextFloat() - 0.5f) * 0.5f
                    nodes.line(x, y, x + len, y + len * angle, color, maxOf(0.6f, texture.thicknessPx * unit * 0.5f), key = "tex_fiber")
                }
            }
            PosterTextureKind.HALFTONE -> {
                // Dots sit on a regular grid that starts one step in from the top-left, but each
                // radius comes from the seeded generator: 0.8 to 3.4 before unit scaling. Their
                // alpha is the texture colour's alpha times 0.58, and the grid is capped at 80 by
                // 80.
                val random = Lcg(texture.seed)
                val step = spacing
                var y = step
                var row = 0
                while (y < h && row < 80) {
                    var x = step
                    var col = 0
                    while (x < w && col < 80) {
                        val r = 0.8f + random.nextFloat() * 2.6f
                        nodes.circle(x, y, r * unit, fill = PosterColors.multiplyAlpha(color, 0.58f), key = "tex_halftone")
                        x += step
                        col += 1
                    }
                    y += step
                    row += 1
                }
            }
            PosterTextureKind.CONFETTI -> {
                val random = Lcg(texture.seed)
                // Unlike fibers, the piece count is not clamped: density 0 gives 30 and density 1
                // gives 100.
                val pieces = (30 + texture.density * 70).roundToInt()
                repeat(pieces) {
                    val x = random.nextFloat() * w
                    val y = random.nextFloat() * h
                    val size = (2f + random.nextFloat() * 5f) * unit
                    // A fourth draw picks the shape. Values above 0.45 give a circle whose
                    // diameter is size. Otherwise it is a rectangle size wide and 0.55·size tall,
                    // anchored at its top-left (x, y), with corners of 0.2·size.
                    if (random.nextFloat() > 0.45f) {
                        nodes.circle(x, y, size * 0.5f, fill = color, key = "tex_confetti")
                    } else {
                        nodes.rect(
                            bounds = PosterBox(x, y, x + size, y + size * 0.55f),
                            fill = color,
                            cornerRadius = size * 0.2f,
                            key = "tex_confetti",
                        )
                    }
                }
            }
            PosterTextureKind.VIGNETTE -> {
                // A radial gradient over the whole canvas, from fully transparent page colour to
                // page colour at 55% alpha.
                nodes.gradient(
                    bounds = PosterBox(0f, 0f, w, h),
                    startColor = PosterColors.withAlpha(theme.palette.page, 0f),
                    endColor = PosterColors.withAlpha(theme.palette.page, 0.55f),
                    angleDeg = 90f,
                    radial = true,
                    key = "tex_vignette",
                )
            }
        }
    }

    /**
     * Draws optional page-level decorations selected by template flags. Each flag is checked
     * independently, so several can appear together, and all are appended before the header.
     */
    private fun drawPageAtmosphere(
        nodes: NodeBuilder,
        layout: PosterLayoutResult,
        theme: PosterTheme,
        template: PosterTemplate,
        unit: Float,
    ) {
        val canvas = layout.geometry.canvas

        if (template.has(PosterDecoration.SCANLINES)) {
            var y = 0f
            var count = 0
            while (y < canvas.heightPx && count < 120) {
                nodes.line(0f, y, canvas.widthPx.toFloat(), y, PosterColors.withAlpha(theme.palette.accent, 0.035f), unit * 1f, key = "scanline")
                y += 6f * unit
                count += 1
            }
        }

        if (template.has(PosterDecoration.GLOW)) {
            // The radius is 0.55 of the shorter canvas side; a 1080×1920 canvas gives 594. The
            // top-left glow box then spans (−178.2, −267.3) to (594, 326.7), so it partly lies off
            // the canvas.
            val radius = minOf(canvas.widthPx, canvas.heightPx) * 0.55f
            nodes.gradient(
                bounds = PosterBox(-radius * 0.3f, -radius * 0.45f, radius, radius * 0.55f),
                startColor = PosterColors.withAlpha(theme.palette.accent, 0.20f),
                endColor = PosterColors.withAlpha(theme.palette.accent, 0f),
                radial = true,
                key = "glow_tl",
            )
            // The bottom-right box runs from (w − 0.8r, h − 0.6r) to (w + 0.2r, h + 0.4r), again
            // extending past the edges, with a slightly weaker 16% start alpha. With r = 594 on
            // 1080×1920 it spans (604.8, 1563.6) to (1198.8, 2157.6).
            nodes.gradient(
                bounds = PosterBox(
                    canvas.widthPx - radius * 0.8f,
                    canvas.heightPx - radius * 0.6f,
                    canvas.widthPx + radius * 0.2f,
                    canvas.heightPx + radius * 0.4f,
                ),
                startColor = PosterColors.withAlpha(theme.palette.accent, 0.16f),
                endColor = PosterColors.withAlpha(theme.palette.accent, 0f),
                radial = true,
                key = "glow_br",
            )
        }

        if (template.has(PosterDecoration.PUNCH_HOLES)) {
            // Holes sit 18 units left of the content box. The first is 30 units below the content
            // top, then one every 46 units while the centre stays more than 20 units above the
            // content bottom, up to 12 holes. At unit 1 with content from 200 to 800, the centres
            // run 230, 276, … 736, which is exactly 12.
            val holeX = layout.geometry.content.left - 18f * unit
            var y = layout.geometry.content.top + 30f * unit
            var count = 0
            while (y < layout.geometry.content.bottom - 20f * unit && count < 12) {
                nodes.circle(
                    centerX = holeX,
                    centerY = y,
                    radius = 5f * unit,
                    fill = PosterColors.withAlpha(theme.palette.page, 0.9f),
                    stroke = theme.palette.gridStrong,
                    strokeWidth = unit,
                    key = "punch",
                )
                y += 46f * unit
                count += 1
            }
            // A dashed vertical guide runs the full content height 8 units left of the content,
            // between the holes and the content, using the dash values 4 and 5 units.
            nodes.line(
                x1 = layout.geometry.content.left - 8f * unit,
                y1 = layout.geometry.content.top,
                x2 = layout.geometry.content.left - 8f * unit,
                y2 = layout.geometry.content.bottom,
                color = PosterColors.withAlpha(theme.palette.accent, 0.28f),
                widthPx = unit,
                dash = listOf(4f * unit, 5f * unit),
                key = "punch_line",
            )
        }

        if (template.has(PosterDecoration.RULE_FRAME)) {
            // inset is given negative amounts (−10 units horizontally, −8 vertically) for this
            // stroked rounded frame at 24% accent alpha.
            nodes.rect(
                bounds = layout.geometry.content.inset(-10f * unit, -8f * unit),
                stroke = PosterColors.withAlpha(theme.palette.accent, 0.24f),
                strokeWidth = unit * 1.2f,
                cornerRadius = unit * 2f,
                key = "rule_frame",
            )
        }
    }

    /**
     * Skips the header entirely when the layout gives it 1 px or less of height. Otherwise it
     * hands off to the renderer for template.headerStyle; only the band style receives the
     * template.
     */
    private fun drawHeader(
        nodes: NodeBuilder,
        layout: PosterLayoutResult,
        theme: PosterTheme,
        template: PosterTemplate,
        copy: PosterCopy,
        unit: Float,
    ) {
        val header = layout.geometry.header
        if (header.height <= 1f) {
            return
        }
        when (template.headerStyle) {
            PosterHeaderStyle.BAND -> drawBandHeader(nodes, header, theme, template, copy, unit)
            PosterHeaderStyle.RULE -> drawRuleHeader(nodes, header, theme, copy, unit)
            PosterHeaderStyle.MASTHEAD -> drawMastheadHeader(nodes, header, theme, copy, unit)
            PosterHeaderStyle.FLOATING_CARD -> drawFloatingHeader(nodes, header, theme, copy, unit)
            PosterHeaderStyle.BANNER -> drawBannerHeader(nodes, header, theme, copy, unit)
            PosterHeaderStyle.TAPE -> drawTapeHeader(nodes, header, theme, copy, unit)
        }
    }

    private fun drawBandHeader(
        nodes: NodeBuilder,
        header: PosterBox,
        theme: PosterTheme,
        template: PosterTemplate,
        copy: PosterCopy,
        unit: Float,
    ) {
        // The corner radius scales with theme.cornerScale. The 5-unit accent strip along the
        // bottom edge reuses the same radius.
        val radius = 12f * theme.cornerScale * unit
        nodes.rect(header, fill = theme.palette.header, cornerRadius = radius, key = "header_band")
        nodes.rect(
            bounds = PosterBox(header.left, header.bottom - 5f * unit, header.right, header.bottom),
            fill = theme.palette.accent,
            cornerRadius = radius,
            key = "header_accent_line",
        )

        // contentPad is used both as the horizontal inset and as the height of the kicker box.
        val contentPad = 26f * unit
        val top = 18f * unit
        val content = header.inset(contentPad, top)
        // The text column and the side column share the 0.68 slice boundary, so they meet without
        // a gap.
        val textColumn = content.horizontalSlice(0f, 0.68f)
        val sideColumn = content.horizontalSlice(0.68f, 1f)

        // cursorY stacks the text rows. Each addFittedText call returns where its text ended, or
        // the box top when it drew nothing, and 4 units of gap are added. A blank kicker leaves
        // cursorY at the column top, so the title moves up.
        var cursorY = textColumn.top
        if (copy.kicker.isNotBlank()) {
            cursorY = addFittedText(
                nodes = nodes,
                text = copy.kicker,
                box = PosterBox(textColumn.left, cursorY, textColumn.right, cursorY + contentPad),
                style = theme.typography.kicker,
                color = theme.palette.headerMuted,
                align = PosterTextAlign.Start,
                maxLines = 1,
                unit = unit,
                verticalCenter = false,
            ) + 4f * unit
        }
        // The title box is up to 100 units tall but never extends below the text column. Up to two
        // lines are allowed, and the text shrinks if they don't fit.
        cursorY = addFittedText(
            nodes = nodes,
            text = copy.title,
            box = PosterBox(textColumn.left, cursorY, textColumn.right, minOf(textColumn.bottom, cursorY + 100f * unit)),
            style = theme.typography.title,
            color = theme.palette.headerText,
            align = PosterTextAlign.Start,
            maxLines = 2,
            unit = unit,
            verticalCenter = false,
        ) + 4f * unit
        // The subtitle gets whatever height remains between the title's end and the column bottom.
        if (copy.subtitle.isNotBlank()) {
            addFittedText(
                nodes = nodes,
                text = copy.subtitle,
                box = PosterBox(textColumn.left, cursorY, textColumn.right, textColumn.bottom),
                style = theme.typography.subtitle,
                color = theme.palette.headerMuted,
                align = PosterTextAlign.Start,
                maxLines = 2,
                unit = unit,
                verticalCenter = false,
            )
        }

        // The issue number fills the top 58% of the side column, end-aligned, at 28% of the header
        // text alpha.
        addFittedText(
            nodes = nodes,
            text = copy.issueNo,
            box = PosterBox(sideColumn.left, sideColumn.top, sideColumn.right, sideColumn.top + sideColumn.height * 0.58f),
            style = theme.typography.masthead,
            color = PosterColors.withAlpha(theme.palette.headerText, 0.28f),
            align = PosterTextAlign.End,
            maxLines = 1,
            unit = unit,
            verticalCenter = false,
        )
        // The week line box runs from 42 to 18 units above the side column bottom (top is reused
        // as the bottom gap). The date range takes the last 20 units, so at unit 1 the two boxes
        // share 2 px.
        addFittedText(
            nodes = nodes,
            text = copy.weekLine,
            box = PosterBox(sideColumn.left, sideColumn.bottom - 42f * unit, sideColumn.right, sideColumn.bottom - top),
            style = theme.typography.stat,
            color = theme.palette.headerText,
            align = PosterTextAlign.End,
            maxLines = 1,
            unit = unit,
            verticalCenter = false,
        )
        addFittedText(
            nodes = nodes,
            text = copy.dateRange,
            box = PosterBox(sideColumn.left, sideColumn.bottom - 20f * unit, sideColumn.right, sideColumn.bottom),
            style = theme.typography.caption,
            color = theme.palette.headerMuted,
            align = PosterTextAlign.End,
            maxLines = 1,
            unit = unit,
            verticalCenter = false,
        )
    }

    /**
     * Lays out an editorial header: kicker, a large title with the week line beside it, a
     * horizontal rule placed under the title, then the subtitle and date range below the rule.
     */
    private fun drawRuleHeader(
        nodes: NodeBuilder,
        header: PosterBox,
        theme: PosterTheme,
        copy: PosterCopy,
        unit: Float,
    ) {
        val content = header.inset(8f * unit, 4f * unit)
        var cursorY = content.top
        if (copy.kicker.isNotBlank()) {
            cursorY = addFittedText(
                nodes = nodes,
                text = copy.kicker,
                box = PosterBox(content.left, cursorY, content.right, cursorY + 25f * unit),
                style = theme.typography.kicker,
                color = theme.palette.accent,
                align = PosterTextAlign.Start,
                maxLines = 1,
                unit = unit,
                verticalCenter = false,
            ) + 2f * unit
        }
        // The right edge content.right·0.76 + content.left·0.24 equals left + 0.76·width; with
        // left 40 and right 1040 that is 800. The bottom is the nearer of 34 units above the
        // content bottom and 116 units below the cursor.
        val titleBottom = addFittedText(
            nodes = nodes,
            text = copy.title,
            box = PosterBox(content.left, cursorY, content.right * 0.76f + content.left * 0.24f, minOf(content.bottom - 34f * unit, cursorY + 116f * unit)),
            style = theme.typography.masthead,
            color = theme.palette.title,
            align = PosterTextAlign.Start,
            maxLines = 2,
            unit = unit,
            verticalCenter = false,
        )
        // The week line box starts at 62% of the width, so it covers the title box's 62–76% range.
        // It is 62 units tall from the same cursor and is end-aligned.
        addFittedText(
            nodes = nodes,
            text = copy.weekLine,
            box = PosterBox(content.left + content.width * 0.62f, cursorY, content.right, cursorY + 62f * unit),
            style = theme.typography.stat,
            color = theme.palette.muted,
            align = PosterTextAlign.End,
            maxLines = 1,
            unit = unit,
            verticalCenter = false,
        )
        // The rule sits at least 6 units below the title's end and 54 below the cursor, but never
        // lower than 30 units above the content bottom. At unit 1, with cursor 40, titleBottom 120
        // and bottom 200: max(126, 94) = 126, then min(170, 126) = 126. A blank title returns
        // cursorY, so the rule lands at cursorY + 54.
        val ruleY = minOf(content.bottom - 30f * unit, maxOf(titleBottom + 6f * unit, cursorY + 54f * unit))
        nodes.line(content.left, ruleY, content.right, ruleY, theme.palette.title, widthPx = unit * 1.6f, key = "header_rule")
        // The subtitle and date range share the band below the rule: the subtitle spans the full
        // width start-aligned, and the date range takes the right 35% end-aligned. A blank
        // subtitle draws nothing, because addFittedText returns early.
        addFittedText(
            nodes = nodes,
            text = copy.subtitle,
            box = PosterBox(content.left, ruleY + 6f * unit, content.right, content.bottom),
            style = theme.typography.subtitle,
            color = theme.palette.body,
            align = PosterTextAlign.Start,
            maxLines = 1,
            unit = unit,
            verticalCenter = false,
        )
        if (copy.dateRange.isNotBlank()) {
            addFittedText(
                nodes = nodes,
                text = copy.dateRange,
                box = PosterBox(content.left + content.width * 0.65f, ruleY + 6f * unit, content.right, content.bottom),
                style = theme.typography.caption,
                color = theme.palette.muted,
                align = PosterTextAlign.End,
                maxLines = 1,
                unit = unit,
                verticalCenter = false,
            )
        }
    }

    /**
     * Builds a newspaper-style masthead: a double rule on top, a large centred masthead line,
     * kicker and issue number over its top band, the title beneath, and a bottom rule with term
     * line and date range.
     */
    private fun drawMastheadHeader(
        nodes: NodeBuilder,
        header: PosterBox,
        theme: PosterTheme,
        copy: PosterCopy,
        unit: Float,
    ) {
        val content = header.inset(10f * unit, 8f * unit)
        // The two top rules are 5 units apart, 3 units and 0.8 units thick.
        nodes.line(content.left, content.top, content.right, content.top, theme.palette.title, widthPx = unit * 3f, key = "masthead_rule_top")
        nodes.line(content.left, content.top + 5f * unit, content.right, content.top + 5f * unit, theme.palette.title, widthPx = unit * 0.8f, key = "masthead_rule_top2")

        // The masthead box runs 12 to 112 units below the content top, centred on one line. The
        // kicker and issue number appended next use 12 to 36 units, so they overlay the masthead's
        // top.
        addFittedText(
            nodes = nodes,
            text = copy.masthead,
            box = PosterBox(content.left, content.top + 12f * unit, content.right, content.top + 12f * unit + 100f * unit),
            style = theme.typography.masthead,
            color = theme.palette.title,
            align = PosterTextAlign.Center,
            maxLines = 1,
            unit = unit,
            verticalCenter = false,
        )
        addFittedText(
            nodes = nodes,
            text = copy.kicker,
            box = PosterBox(content.left, content.top + 12f * unit, content.right, content.top + 36f * unit),
            style = theme.typography.kicker,
            color = theme.palette.accent,
            align = PosterTextAlign.Start,
            maxLines = 1,
            unit = unit,
            verticalCenter = false,
        )
        addFittedText(
            nodes = nodes,
            text = "NO.${copy.issueNo}",
            box = PosterBox(content.left, content.top + 12f * unit, content.right, content.top + 36f * unit),
            style = theme.typography.kicker,
            color = theme.palette.accent,
            align = PosterTextAlign.End,
            maxLines = 1,
            unit = unit,
            verticalCenter = false,
        )
        // The title uses subtitle typography from 108 to 152 units, so it starts 4 units inside
        // the masthead box's lower end.
        addFittedText(
            nodes = nodes,
            text = copy.title,
            box = PosterBox(content.left, content.top + 108f * unit, content.right, content.top + 152f * unit),
            style = theme.typography.subtitle,
            color = theme.palette.title,
            align = PosterTextAlign.Center,
            maxLines = 1,
            unit = unit,
            verticalCenter = false,
        )
        // The bottom rule sits 26 units above the content bottom. The text row under it starts 6
        // units lower and is split at 60% of the width between the term line (start) and the date
        // range (end).
        nodes.line(content.left, content.bottom - 26f * unit, content.right, content.bottom - 26f * unit, theme.palette.title, widthPx = unit * 1.4f, key = "masthead_rule_bottom")
        addFittedText(
            nodes = nodes,
            text = copy.termLine,
            box = PosterBox(content.left, content.bottom - 26f * unit + 6f * unit, content.left + content.width * 0.6f, content.bottom),
            style = theme.typography.caption,
            color = theme.palette.muted,
            align = PosterTextAlign.Start,
            maxLines = 1,
            unit = unit,
            verticalCenter = false,
        )
        addFittedText(
            nodes = nodes,
            text = copy.dateRange,
            box = PosterBox(content.left + content.width * 0.6f, content.bottom - 26f * unit + 6f * unit, content.right, content.bottom),
            style = theme.typography.caption,
            color = theme.palette.muted,
            align = PosterTextAlign.End,
            maxLines = 1,
            unit = unit,
            verticalCenter = false,
        )
    }

    /**
     * Draws the header as a raised card: shadow, fill, a decorative circle, then a 72/28 split
     * between the main text and the issue/week side column.
     */
    private fun drawFloatingHeader(
        nodes: NodeBuilder,
        header: PosterBox,
        theme: PosterTheme,
        copy: PosterCopy,
        unit: Float,
    ) {
        val card = header.inset(8f * unit, 10f * unit)
        val radius = 18f * theme.cornerScale * unit
        // The shadow is appended before the card fill, with the same bounds and radius.
        nodes.shadow(card, radius, theme.palette.shadow, key = "header_shadow")
        nodes.rect(card, fill = theme.palette.blockBase, cornerRadius = radius, key = "header_card")
        // The circle is centred 30 units inside the card's top-right corner with radius 54, so it
        // extends past the card's top and right edges.
        nodes.circle(card.right - 30f * unit, card.top + 30f * unit, 54f * unit, fill = theme.palette.accentSoft, key = "header_circle")

        val padX = 24f * unit
        val content = card.inset(padX, 16f * unit)
        val textColumn = content.horizontalSlice(0f, 0.72f)
        addFittedText(
            nodes = nodes,
            text = copy.kicker,
            box = PosterBox(textColumn.left, textColumn.top, textColumn.right, textColumn.top + 24f * unit),
            style = theme.typography.kicker,
            color = theme.palette.accent,
            align = PosterTextAlign.Start,
            maxLines = 1,
            unit = unit,
            verticalCenter = false,
        )
        addFittedText(
            nodes = nodes,
            text = copy.title,
            box = PosterBox(textColumn.left, textColumn.top + 24f * unit, textColumn.right, textColumn.top + 90f * unit),
            style = theme.typography.title,
            color = theme.palette.title,
            align = PosterTextAlign.Start,
            maxLines = 2,
            unit = unit,
            verticalCenter = false,
        )
        // The subtitle is pinned to the bottom 24 units of the text column, whatever height the
        // title used.
        addFittedText(
            nodes = nodes,
            text = copy.subtitle,
            box = PosterBox(textColumn.left, textColumn.bottom - 24f * unit, textColumn.right, textColumn.bottom),
            style = theme.typography.caption,
            color = theme.palette.muted,
            align = PosterTextAlign.Start,
            maxLines = 1,
            unit = unit,
            verticalCenter = false,
        )

        val sideColumn = content.horizontalSlice(0.72f, 1f)
        // The issue number takes the top 58 units of the side column at 22% accent alpha; the week
        // line is pinned to its bottom 22 units.
        addFittedText(
            nodes = nodes,
            text = copy.issueNo,
            box = PosterBox(sideColumn.left, sideColumn.top, sideColumn.right, sideColumn.top + 58f * unit),
            style = theme.typography.masthead,
            color = PosterColors.withAlpha(theme.palette.accent, 0.22f),
            align = PosterTextAlign.End,
            maxLines = 1,
            unit = unit,
            verticalCenter = false,
        )
        addFittedText(
            nodes = nodes,
            text = copy.weekLine,
            box = PosterBox(sideColumn.left, sideColumn.bottom - 22f * unit, sideColumn.right, sideColumn.bottom),
            style = theme.typography.stat,
            color = theme.palette.title,
            align = PosterTextAlign.End,
            maxLines = 1,
            unit = unit,
            verticalCenter = false,
        )
    }

    /**
     * Draws a filled banner with a 4-unit accent strip along its bottom, a faint oversized issue
     * number behind the right side, and title text on the left.
     */
    private fun drawBannerHeader(
        nodes: NodeBuilder,
        header: PosterBox,
        theme: PosterTheme,
        copy: PosterCopy,
        unit: Float,
    ) {
        nodes.rect(header, fill = theme.palette.header, cornerRadius = unit * 4f, key = "header_banner")
        nodes.rect(
            bounds = PosterBox(header.left, header.bottom - unit * 4f, header.right, header.bottom),
            fill = theme.palette.accent,
            key = "header_banner_strip",
        )
        val content = header.inset(24f * unit, 18f * unit)
        // The issue number is vertically centred in the right 45% of the banner at 16% accent
        // alpha. It is appended before the kicker and title.
        addFittedText(
            nodes = nodes,
            text = copy.issueNo,
            box = PosterBox(content.left + content.width * 0.55f, content.top, content.right, content.bottom),
            style = theme.typography.masthead,
            color = PosterColors.withAlpha(theme.palette.accent, 0.16f),
            align = PosterTextAlign.End,
            maxLines = 1,
            unit = unit,
            verticalCenter = true,
        )
        // The kicker box ends at 0.8 × content.right and is 26 units tall from the content top.
        addFittedText(
            nodes = nodes,
            text = copy.kicker,
            box = PosterBox(content.left, content.top, content.right * 0.8f, content.top + 26f * unit),
            style = theme.typography.kicker,
            color = theme.palette.accent,
            align = PosterTextAlign.Start,
            maxLines = 1,
            unit = unit,
            verticalCenter = false,
        )
        // The title occupies 28 to 116 units below the content top and the left 78% of the width,
        // with up to two lines.
        addFittedText(
            nodes = nodes,
            text = copy.title,
            box = PosterBox(content.left, content.top + 28f * unit, content.left + content.width * 0.78f, content.top + 116f * unit),
            style = theme.typography.title,
            color = theme.palette.headerText,
            align = PosterTextAlign.Start,
            maxLines = 2,
            unit = unit,
            verticalCenter = false,
        )
        // The subtitle (left 80%) and the week line (right 28%, in accent colour) share the bottom
        // 26 units and both cover 72–80% of the width.
        addFittedText(
            nodes = nodes,
            text = copy.subtitle,
            box = PosterBox(content.left, content.bottom - 26f * unit, content.left + content.width * 0.8f, content.bottom),
            style = theme.typography.caption,
            color = theme.palette.headerMuted,
            align = PosterTextAlign.Start,
            maxLines = 1,
            unit = unit,
            verticalCenter = false,
        )
        addFittedText(
            nodes = nodes,
            text = copy.weekLine,
            box = PosterBox(content.left + content.width * 0.72f, content.bottom - 26f * unit, content.right, content.bottom),
            style = theme.typography.stat,
            color = theme.palette.accent,
            align = PosterTextAlign.End,
            maxLines = 1,
            unit = unit,
            verticalCenter = false,
        )
    }

    /**
     * Draws a scrapbook-style header: a tilted tape strip behind the kicker, the title, a stamp on
     * the right, and a dashed line above the subtitle.
     */
    private fun drawTapeHeader(
        nodes: NodeBuilder,
        header: PosterBox,
        theme: PosterTheme,
        copy: PosterCopy,
        unit: Float,
    ) {
        val content = header.inset(4f * unit, 0f)
        // The tape spans 4% to 62% of the content width and 8 to 34 units below the top. It is
        // rotated −1.4°, and the kicker (12 to 34 units, 18 units in) is appended on top of it.
        val tape = PosterBox(
            left = content.left + content.width * 0.04f,
            top = content.top + 8f * unit,
            right = content.left + content.width * 0.62f,
            bottom = content.top + 34f * unit,
        )
        nodes.rect(
            bounds = tape,
            fill = PosterColors.withAlpha(theme.palette.accent, 0.28f),
            cornerRadius = unit * 1f,
            rotationDeg = -1.4f,
            key = "header_tape",
        )
        addFittedText(
            nodes = nodes,
            text = copy.kicker,
            box = PosterBox(content.left + 18f * unit, content.top + 12f * unit, content.right, content.top + 34f * unit),
            style = theme.typography.kicker,
            color = theme.palette.title,
            align = PosterTextAlign.Start,
            maxLines = 1,
            unit = unit,
            verticalCenter = false,
        )
        addFittedText(
            nodes = nodes,
            text = copy.title,
            box = PosterBox(content.left, content.top + 38f * unit, content.right * 0.82f, content.top + 116f * unit),
            style = theme.typography.title,
            color = theme.palette.title,
            align = PosterTextAlign.Start,
            maxLines = 2,
            unit = unit,
            verticalCenter = false,
        )
        // The stamp text sits in the right 22% of the width, 16 to 70 units below the top,
        // end-aligned.
        addFittedText(
            nodes = nodes,
            text = copy.stamp,
            box = PosterBox(content.left + content.width * 0.78f, content.top + 16f * unit, content.right, content.top + 70f * unit),
            style = theme.typography.stamp,
            color = theme.palette.accent,
            align = PosterTextAlign.End,
            maxLines = 1,
            unit = unit,
            verticalCenter = false,
        )
        // The dashed line is 16 units above the bottom, drawn at 35% title alpha. The subtitle
        // fills the last 14 units below it.
        nodes.line(content.left, content.bottom - 16f * unit, content.right, content.bottom - 16f * unit, PosterColors.withAlpha(theme.palette.title, 0.35f), widthPx = unit, dash = listOf(5f * unit, 4f * unit), key = "header_tape_line")
        addFittedText(
            nodes = nodes,
            text = copy.subtitle,
            box = PosterBox(content.left, content.bottom - 14f * unit, content.right, content.bottom),
            style = theme.typography.caption,
            color = theme.palette.body,
            align = PosterTextAlign.Start,
            maxLines = 1,
            unit = unit,
            verticalCenter = false,
        )
    }

    /**
     * Draws the strip between header and grid. It is skipped when the strip has 1 px or less of
     * height. Content depends on template.id: MAGAZINE, JOURNAL and MINIMAL have their own
     * layouts, and every other id gets a tinted pill.
     */
    private fun drawWeekStrip(
        nodes: NodeBuilder,
        layout: PosterLayoutResult,
        theme: PosterTheme,
        template: PosterTemplate,
        copy: PosterCopy,
        unit: Float,
    ) {
        val strip = layout.geometry.weekStrip
        if (strip.height <= 1f) {
            return
        }
        when (template.id) {
            PosterTemplateId.MAGAZINE -> {
                nodes.line(strip.left, strip.top, strip.right, strip.top, theme.palette.gridStrong, widthPx = unit * 0.8f, key = "weekstrip_rule")
                // The MAGAZINE strip shows "WEEK" plus the issue number in the left 40% and the
                // date range in the rest, both vertically centred under a thin rule.
                addFittedText(
                    nodes = nodes,
                    text = "WEEK ${copy.issueNo}",
                    box = PosterBox(strip.left, strip.top, strip.left + strip.width * 0.4f, strip.bottom),
                    style = theme.typography.kicker,
                    color = theme.palette.accent,
                    align = PosterTextAlign.Start,
                    maxLines = 1,
                    unit = unit,
                    verticalCenter = true,
                )
                addFittedText(
                    nodes = nodes,
                    text = copy.dateRange,
                    box = PosterBox(strip.left + strip.width * 0.4f, strip.top, strip.right, strip.bottom),
                    style = theme.typography.caption,
                    color = theme.palette.muted,
                    align = PosterTextAlign.End,
                    maxLines = 1,
                    unit = unit,
                    verticalCenter = true,
                )
            }
            PosterTemplateId.JOURNAL -> {
                // The JOURNAL tape is the strip inset by 2% of its width and 20% of its height,
                // filled at 22% accent alpha and rotated 0.6°.
                nodes.rect(strip.inset(strip.width * 0.02f, strip.height * 0.2f), fill = PosterColors.withAlpha(theme.palette.accent, 0.22f), cornerRadius = unit * 1f, key = "weekstrip_washi", rotationDeg = 0.6f)
                addFittedText(
                    nodes = nodes,
                    text = copy.weekLine,
                    box = PosterBox(strip.left + 18f * unit, strip.top, strip.right, strip.bottom),
                    style = theme.typography.stat,
                    color = theme.palette.title,
                    align = PosterTextAlign.Start,
                    maxLines = 1,
                    unit = unit,
                    verticalCenter = true,
                )
                // The date range box spans the whole strip minus 18 units on the right and is
                // end-aligned, so it shares space with the start-aligned week line.
                addFittedText(
                    nodes = nodes,
                    text = copy.dateRange,
                    box = PosterBox(strip.left, strip.top, strip.right - 18f * unit, strip.bottom),
                    style = theme.typography.caption,
                    color = theme.palette.body,
                    align = PosterTextAlign.End,
                    maxLines = 1,
                    unit = unit,
                    verticalCenter = true,
                )
            }
            PosterTemplateId.MINIMAL -> {
                // Falls back to the term line when the date range is blank. Both MINIMAL texts get
                // the full strip and differ only in alignment, so long strings can run into each
                // other.
                addFittedText(
                    nodes = nodes,
                    text = if (copy.dateRange.isBlank()) copy.termLine else copy.dateRange,
                    box = PosterBox(strip.left, strip.top, strip.right, strip.bottom),
                    style = theme.typography.caption,
                    color = theme.palette.muted,
                    align = PosterTextAlign.Start,
                    maxLines = 1,
                    unit = unit,
                    verticalCenter = true,
                )
                addFittedText(
                    nodes = nodes,
                    text = copy.statLine,
                    box = PosterBox(strip.left, strip.top, strip.right, strip.bottom),
                    style = theme.typography.caption,
                    color = theme.palette.muted,
                    align = PosterTextAlign.End,
                    maxLines = 1,
                    unit = unit,
                    verticalCenter = true,
                )
            }
            else -> {
                // The default pill uses accentSoft with radius 6·cornerScale·unit. The week line
                // spans from 16 units in to 55% of the width, and the stat line from 45% to 16
                // units before the right edge, so the boxes share 10% of the width.
                nodes.rect(strip, fill = theme.palette.accentSoft, cornerRadius = theme.cornerScale * 6f * unit, key = "weekstrip_bg")
                addFittedText(
                    nodes = nodes,
                    text = copy.weekLine,
                    box = PosterBox(strip.left + 16f * unit, strip.top, strip.left + strip.width * 0.55f, strip.bottom),
                    style = theme.typography.stat,
                    color = theme.palette.accentOnPage(),
                    align = PosterTextAlign.Start,
                    maxLines = 1,
                    unit = unit,
                    verticalCenter = true,
                )
                addFittedText(
                    nodes = nodes,
                    text = copy.statLine,
                    box = PosterBox(strip.left + strip.width * 0.45f, strip.top, strip.right - 16f * unit, strip.bottom),
                    style = theme.typography.caption,
                    color = theme.palette.muted,
                    align = PosterTextAlign.End,
                    maxLines = 1,
                    unit = unit,
                    verticalCenter = true,
                )
            }
        }
    }

    /**
     * Draws one header per entry in layout.days, inside that day's bounds, with a layout chosen by
     * template.id. Only MAGAZINE, JOURNAL, MINIMAL, CARD, DARK and CLASSIC have branches here.
     */
    private fun drawDayHeaders(nodes: NodeBuilder, layout: PosterLayoutResult, theme: PosterTheme, template: PosterTemplate, unit: Float) {
        for (day in layout.days) {
            when (template.id) {
                PosterTemplateId.MAGAZINE -> {
                    // The English label fills the upper half. The local label starts 2 units above
                    // centre and ends 4 above the bottom. A 1.2-unit rule sits 2 units above the
                    // bottom, inset 6 units each side.
                    addFittedText(
                        nodes = nodes,
                        text = day.englishLabel,
                        box = PosterBox(day.bounds.left, day.bounds.top, day.bounds.right, day.bounds.centerY),
                        style = theme.typography.kicker,
                        color = theme.palette.accent,
                        align = PosterTextAlign.Center,
                        maxLines = 1,
                        unit = unit,
                        verticalCenter = false,
                    )
                    addFittedText(
                        nodes = nodes,
                        text = day.label,
                        box = PosterBox(day.bounds.left, day.bounds.centerY - 2f * unit, day.bounds.right, day.bounds.bottom - 4f * unit),
                        style = theme.typography.day,
                        color = theme.palette.title,
                        align = PosterTextAlign.Center,
                        maxLines = 1,
                        unit = unit,
                        verticalCenter = false,
                    )
                    nodes.line(day.bounds.left + 6f * unit, day.bounds.bottom - 2f * unit, day.bounds.right - 6f * unit, day.bounds.bottom - 2f * unit, theme.palette.title, widthPx = unit * 1.2f, key = "day_rule")
                }
                PosterTemplateId.JOURNAL -> {
                    addFittedText(
                        nodes = nodes,
                        text = day.label,
                        box = PosterBox(day.bounds.left, day.bounds.top, day.bounds.right, day.bounds.centerY),
                        style = theme.typography.day,
                        color = theme.palette.title,
                        align = PosterTextAlign.Center,
                        maxLines = 1,
                        unit = unit,
                        verticalCenter = false,
                    )
                    if (day.dateLabel.isNotBlank()) {
                        // The outlined circle is centred 10 units below the day box centre with
                        // radius 13, behind the date text in the lower half. Both are drawn only
                        // for a non-blank date label.
                        nodes.circle(day.bounds.centerX, day.bounds.centerY + 10f * unit, 13f * unit, stroke = theme.palette.accent, strokeWidth = unit * 1.2f, key = "day_date_circle")
                        addFittedText(
                            nodes = nodes,
                            text = day.dateLabel,
                            box = PosterBox(day.bounds.left, day.bounds.centerY, day.bounds.right, day.bounds.bottom),
                            style = theme.typography.date,
                            color = theme.palette.accent,
                            align = PosterTextAlign.Center,
                            maxLines = 1,
                            unit = unit,
                            verticalCenter = false,
                        )
                    }
                    nodes.line(
                        x1 = day.bounds.left + 10f * unit,
                        y1 = day.bounds.bottom - 2f * unit,
                        x2 = day.bounds.right - 10f * unit,
                        y2 = day.bounds.bottom - 2f * unit,
                        color = PosterColors.withAlpha(theme.palette.title, 0.35f),
                        widthPx = unit,
                        dash = listOf(3f * unit, 3f * unit),
                        key = "day_dash",
                    )
                }
                PosterTemplateId.MINIMAL -> {
                    // MINIMAL splits each day box at its centre: label left and date right, both
                    // vertically centred. Today's label uses accentOnPage and gets a small dot 3
                    // units from the left edge.
                    addFittedText(
                        nodes = nodes,
                        text = day.label,
                        box = PosterBox(day.bounds.left, day.bounds.top, day.bounds.centerX, day.bounds.bottom),
                        style = theme.typography.day,
                        color = if (day.isToday) theme.palette.accentOnPage() else theme.palette.title,
                        align = PosterTextAlign.Start,
                        maxLines = 1,
                        unit = unit,
                        verticalCenter = true,
                    )
                    if (day.dateLabel.isNotBlank()) {
                        addFittedText(
                            nodes = nodes,
                            text = day.dateLabel,
                            box = PosterBox(day.bounds.centerX, day.bounds.top, day.bounds.right, day.bounds.bottom),
                            style = theme.typography.date,
                            color = theme.palette.muted,
                            align = PosterTextAlign.End,
                            maxLines = 1,
                            unit = unit,
                            verticalCenter = true,
                        )
                    }
                    if (day.isToday) {
                        nodes.circle(day.bounds.left + 3f * unit, day.bounds.centerY, 2.4f * unit, fill = theme.palette.accent, key = "day_today_dot")
                    }
                }
                PosterTemplateId.CARD -> {
                    // The card is the day box inset by 4 by 3 units. It is filled with accentSoft
                    // for today and pageAlt otherwise.
                    val card = day.bounds.inset(4f * unit, 3f * unit)
                    nodes.rect(
                        bounds = card,
                        fill = if (day.isToday) theme.palette.accentSoft else theme.palette.pageAlt,
                        cornerRadius = 12f * unit,
                        key = "day_card",
                    )
                    addFittedText(
                        nodes = nodes,
                        text = day.label,
                        box = PosterBox(card.left, card.top, card.centerX, card.bottom),
                        style = theme.typography.day,
                        color = if (day.isToday) theme.palette.accentOnPage() else theme.palette.title,
                        align = PosterTextAlign.Center,
                        maxLines = 1,
                        unit = unit,
                        verticalCenter = true,
                    )
                    if (day.dateLabel.isNotBlank()) {
                        // The date dot is centred 20 units from the card's right edge with radius
                        // 15. The text box from right − 36 to right − 4 has the same centre, so
                        // the date sits in the dot. Today swaps to an accent dot with onAccent
                        // text.
                        nodes.circle(card.right - 20f * unit, card.centerY, 15f * unit, fill = if (day.isToday) theme.palette.accent else theme.palette.blockBase, key = "day_date_dot")
                        addFittedText(
                            nodes = nodes,
                            text = day.dateLabel,
                            box = PosterBox(card.right - 36f * unit, card.top, card.right - 4f * unit, card.bottom),
                            style = theme.typography.date,
                            color = if (day.isToday) theme.palette.onAccent else theme.palette.muted,
                            align = PosterTextAlign.Center,
                            maxLines = 1,
                            unit = unit,
                            verticalCenter = true,
                        )
                    }
                }
                PosterTemplateId.DARK -> {
                    nodes.line(day.bounds.left + 8f * unit, day.bounds.top + 4f * unit, day.bounds.right - 8f * unit, day.bounds.top + 4f * unit, theme.palette.accent, widthPx = unit * 1.4f, key = "day_top_line")
                    addFittedText(
                        nodes = nodes,
                        text = day.label,
                        box = PosterBox(day.bounds.left, day.bounds.top + 6f * unit, day.bounds.right, day.bounds.centerY + 2f * unit),
                        style = theme.typography.day,
                        color = theme.palette.title,
                        align = PosterTextAlign.Center,
                        maxLines = 1,
                        unit = unit,
                        verticalCenter = false,
                    )
                    if (day.dateLabel.isNotBlank()) {
                        addFittedText(
                            nodes = nodes,
                            text = day.dateLabel,
                            box = PosterBox(day.bounds.left, day.bounds.centerY, day.bounds.right, day.bounds.bottom),
                            style = theme.typography.date,
                            color = theme.palette.accent,
                            align = PosterTextAlign.Center,
                            maxLines = 1,
                            unit = unit,
                            verticalCenter = false,
                        )
                    }
                }
                PosterTemplateId.CLASSIC -> {
                    // The today highlight is appended before the label, so the label follows it in
                    // the node list. Weekend labels use the muted colour.
                    if (day.isToday) {
                        val column = day.bounds.inset(2f * unit, 2f * unit)
                        nodes.rect(
                            bounds = column,
                            fill = theme.palette.accentSoft,
                            cornerRadius = 5f * unit,
                            key = "day_today",
                        )
                    }
                    addFittedText(
                        nodes = nodes,
                        text = day.label,
                        box = PosterBox(day.bounds.left, day.bounds.top, day.bounds.right, day.bounds.centerY),
                        style = theme.typography.day,
                        color = if (day.isWeekend) theme.palette.muted else theme.palette.title,
                        align = PosterTextAlign.Center,
                        maxLines = 1,
                        unit = unit,
                        verticalCenter = false,
                    )
                    if (day.dateLabel.isNotBlank()) {
                        addFittedText(
                            nodes = nodes,
                            text = day.dateLabel,
                            box = PosterBox(day.bounds.left, day.bounds.centerY - 2f * unit, day.bounds.right, day.bounds.bottom),
                            style = theme.typography.date,
                            color = theme.palette.muted,
                            align = PosterTextAlign.Center,
                            maxLines = 1,
                            unit = unit,
                            verticalCenter = false,
                        )
                    }
                }
            }
        }
    }

    /**
     * Draws the timetable grid: optional column cards, the lines for template.gridStyle, then the
     * time column background and edge.
     */
    private fun drawGrid(
        nodes: NodeBuilder,
        layout: PosterLayoutResult,
        theme: PosterTheme,
        template: PosterTemplate,
        unit: Float,
    ) {
        val geometry = layout.geometry
        val grid = geometry.grid
        // Nothing is drawn when the grid has no positive width or height.
        if (grid.width <= 0f || grid.height <= 0f) {
            return
        }
        val line = theme.palette.gridLine
        val strong = theme.palette.gridStrong
        val dashUnit = 5f * unit

        // Cards alternate by day index: even days get pageAlt at 65% alpha and odd days blockBase.
        // Each card spans the grid top to bottom, inset 3 units from the day edges, and is
        // appended before any grid line.
        if (template.has(PosterDecoration.COLUMN_CARDS)) {
            layout.days.forEachIndexed { index, day ->
                val inset = 3f * unit
                nodes.rect(
                    bounds = PosterBox(day.bounds.left + inset, grid.top, day.bounds.right - inset, grid.bottom),
                    fill = if (index % 2 == 0) PosterColors.withAlpha(theme.palette.pageAlt, 0.65f) else theme.palette.blockBase,
                    cornerRadius = 12f * unit,
                    key = "column_card",
                )
            }
        }

        when (template.gridStyle) {
            PosterGridStyle.FULL -> {
                // FULL draws a vertical line at each day's left edge, then a closing line at
                // grid.right, which is strong only for MAGAZINE.
                layout.days.forEach { day ->
                    nodes.line(day.bounds.left, grid.top, day.bounds.left, grid.bottom, line, widthPx = unit, key = "grid_v")
                }
                nodes.line(grid.right, grid.top, grid.right, grid.bottom, if (template.id == PosterTemplateId.MAGAZINE) strong else line, widthPx = unit, key = "grid_v_end")
                if (geometry.timeColumnWidth > 0f) {
                    nodes.line(geometry.timeColumn.right, grid.top, geometry.timeColumn.right, grid.bottom, strong, widthPx = unit * 1.1f, key = "grid_time_divider")
                }
                // Horizontal lines sit at grid.top + row·rowHeight for rows 0 to sections − 1,
                // giving the top edge and the inner separators. With 4 sections and rowHeight 100
                // they sit at top, +100, +200 and +300. The bottom edge comes from the separate
                // stronger grid_bottom line.
                for (row in 0 until layout.sections.size) {
                    val y = grid.top + row * geometry.rowHeight
                    nodes.line(grid.left, y, grid.right, y, line, widthPx = unit, key = "grid_h")
                }
                nodes.line(grid.left, grid.bottom, grid.right, grid.bottom, strong, widthPx = unit * 1.2f, key = "grid_bottom")
                // Closes FULL with a stroked frame around the whole grid at 70% of the strong
                // colour.
                nodes.rect(grid, stroke = PosterColors.withAlpha(strong, 0.7f), strokeWidth = unit, key = "grid_frame")
            }
            PosterGridStyle.HORIZONTAL -> {
                for (row in 0 until layout.sections.size) {
                    val y = grid.top + row * geometry.rowHeight
                    nodes.line(grid.left, y, grid.right, y, line, widthPx = unit * 0.9f, key = "grid_h")
                }
                nodes.line(grid.left, grid.bottom, grid.right, grid.bottom, strong, widthPx = unit * 1.1f, key = "grid_bottom")
            }
            PosterGridStyle.DASHED -> {
                layout.days.forEach { day ->
                    nodes.line(day.bounds.left, grid.top, day.bounds.left, grid.bottom, line, widthPx = unit, dash = listOf(dashUnit, dashUnit), key = "grid_v_dash")
                }
                for (row in 0 until layout.sections.size) {
                    val y = grid.top + row * geometry.rowHeight
                    nodes.line(grid.left, y, grid.right, y, line, widthPx = unit, dash = listOf(dashUnit, dashUnit), key = "grid_h_dash")
                }
                nodes.rect(grid, stroke = PosterColors.withAlpha(strong, 0.5f), strokeWidth = unit, key = "grid_frame_dash")
            }
            PosterGridStyle.DOTS -> {
                // DOTS uses the inclusive range 0..size, so it produces one more row than the line
                // loops: 4 sections give 5 dot rows. Each row has a dot at every day's left edge
                // and one at grid.right.
                for (row in 0..layout.sections.size) {
                    val y = grid.top + row * geometry.rowHeight
                    layout.days.forEach { day ->
                        val dotcolor = strong
                        nodes.circle(day.bounds.left, y, 1.3f * unit, fill = dotcolor, key = "grid_dot")
                    }
                    nodes.circle(grid.right, y, 1.3f * unit, fill = strong, key = "grid_dot")
                }
                // Faint row lines at 55% of the grid line colour run under the dot rows, excluding
                // the last row.
                for (row in 0 until layout.sections.size) {
                    val y = grid.top + row * geometry.rowHeight
                    nodes.line(grid.left, y, grid.right, y, PosterColors.withAlpha(line, 0.55f), widthPx = unit * 0.8f, key = "grid_dot_line")
                }
            }
            PosterGridStyle.COLUMN -> {
                layout.days.forEachIndexed { index, day ->
                    if (index > 0) {
                        // COLUMN draws separators 2 units left of each day's edge, skipping the
                        // first day, so there is no line at the grid's left side.
                        nodes.line(day.bounds.left - 2f * unit, grid.top, day.bounds.left - 2f * unit, grid.bottom, PosterColors.withAlpha(line, 0.7f), widthPx = unit, key = "grid_col_sep")
                    }
                }
                nodes.line(grid.left, grid.bottom, grid.right, grid.bottom, strong, widthPx = unit * 1.1f, key = "grid_bottom")
            }
            PosterGridStyle.NONE -> {
                // NONE keeps only strong top and bottom rules.
                nodes.line(grid.left, grid.top, grid.right, grid.top, strong, widthPx = unit * 1.2f, key = "grid_top")
                nodes.line(grid.left, grid.bottom, grid.right, grid.bottom, strong, widthPx = unit * 1.2f, key = "grid_bottom")
            }
        }

        // The time column fill and its edge are appended after the style's lines, so they follow
        // any line that crosses the time column. The fill is pageAlt at 55% alpha on dark themes
        // and 70% otherwise.
        if (geometry.timeColumnWidth > 0f) {
            nodes.rect(geometry.timeColumn, fill = PosterColors.withAlpha(theme.palette.pageAlt, if (theme.dark) 0.55f else 0.7f), key = "time_column_bg")
            nodes.line(geometry.timeColumn.right, grid.top, geometry.timeColumn.right, grid.bottom, strong, widthPx = unit, key = "time_column_edge")
        }
    }

    /**
     * Labels each section row in the time column with its number and, when there is room, its
     * start and end times. Nothing is drawn when the time column is 2 px wide or less.
     */
    private fun drawSectionLabels(
        nodes: NodeBuilder,
        layout: PosterLayoutResult,
        theme: PosterTheme,
        template: PosterTemplate,
        unit: Float,
    ) {
        if (layout.geometry.timeColumn.width <= 2f) {
            return
        }
        for (section in layout.sections) {
            // A section is compact when it has no start time or its time box is at most 16 units
            // tall; at unit 2, a 30 px box is compact. Compact rows centre the number vertically
            // and omit the times.
            val compact = section.startTime.isBlank() || section.timeBounds.height <= 16f * unit
            addFittedText(
                nodes = nodes,
                text = section.number.toString(),
                box = section.numberBounds,
                style = theme.typography.section,
                color = if (template.id == PosterTemplateId.MAGAZINE) theme.palette.accent else theme.palette.muted,
                align = PosterTextAlign.Center,
                maxLines = 1,
                unit = unit,
                verticalCenter = compact,
            )
            if (!compact) {
                // The start time fills the top half of the time box, and the end time the bottom
                // half at 80% muted alpha. A blank end time draws nothing.
                addFittedText(
                    nodes = nodes,
                    text = section.startTime,
                    box = PosterBox(section.timeBounds.left, section.timeBounds.top, section.timeBounds.right, section.timeBounds.centerY),
                    style = theme.typography.sectionTime,
                    color = theme.palette.muted,
                    align = PosterTextAlign.Center,
                    maxLines = 1,
                    unit = unit,
                    verticalCenter = false,
                )
                addFittedText(
                    nodes = nodes,
                    text = section.endTime,
                    box = PosterBox(section.timeBounds.left, section.timeBounds.centerY, section.timeBounds.right, section.timeBounds.bottom),
                    style = theme.typography.sectionTime,
                    color = PosterColors.withAlpha(theme.palette.muted, 0.8f),
                    align = PosterTextAlign.Center,
                    maxLines = 1,
                    unit = unit,
                    verticalCenter = false,
                )
            }
        }
    }

    /**
     * For each block in layout order: an optional shadow, the fill and trim for
     * template.blockStyle, the corner and week badges, then the block's prepared text labels.
     * Every key carries the block index.
     */
    private fun drawBlocks(
        nodes: NodeBuilder,
        layout: PosterLayoutResult,
        theme: PosterTheme,
        template: PosterTemplate,
        unit: Float,
    ) {
        layout.blocks.forEachIndexed { index, block ->
            val palette = block.palette
            val style = template.blockStyle
            val blockRadius = blockRadius(style, theme, unit)

            // A shadow is drawn for any style when the SHADOW decoration is set, and always for
            // CARD and STICKY.
            if (template.has(PosterDecoration.SHADOW) || style == PosterBlockStyle.CARD || style == PosterBlockStyle.STICKY) {
                val shadow = theme.shadow.scaled(unit)
                // STICKY uses palette.shadow at 32% alpha and fixed offsets of 3 units right and 4
                // down. The other styles take colour and offsets from theme.shadow scaled by unit;
                // blur comes from the shadow's spread.
                val shadowColor = if (style == PosterBlockStyle.STICKY) {
                    PosterColors.withAlpha(theme.palette.shadow, 0.32f)
                } else {
                    shadow.color
                }
                nodes.shadow(
                    bounds = block.bounds,
                    radius = blockRadius,
                    color = shadowColor,
                    offsetY = if (style == PosterBlockStyle.STICKY) 4f * unit else shadow.offsetY,
                    offsetX = if (style == PosterBlockStyle.STICKY) 3f * unit else shadow.offsetX,
                    blur = shadow.spread,
                    layers = shadow.layers,
                    key = "block_shadow_$index",
                )
            }

            when (style) {
                PosterBlockStyle.SOLID, PosterBlockStyle.MAGAZINE_SOLID -> {
                    // MAGAZINE_SOLID keeps square corners and adds a top rule at 50% of onFill.
                    // SOLID is rounded with a border at 65% of the palette border.
                    nodes.rect(
                        bounds = block.bounds,
                        fill = palette.fill,
                        cornerRadius = if (style == PosterBlockStyle.MAGAZINE_SOLID) 0f else blockRadius,
                        key = "block_bg_$index",
                    )
                    if (style == PosterBlockStyle.SOLID) {
                        nodes.rect(block.bounds, stroke = PosterColors.withAlpha(palette.border, 0.65f), strokeWidth = unit, cornerRadius = blockRadius, key = "block_border_$index")
                    } else {
                        nodes.line(block.bounds.left, block.bounds.top, block.bounds.right, block.bounds.top, PosterColors.withAlpha(palette.onFill, 0.5f), widthPx = unit * 1.4f, key = "block_top_rule_$index")
                    }
                }
                PosterBlockStyle.TINTED -> {
                    // TINTED fills at theme.blockAlpha with a theme-width border. An accent bar 4
                    // units wide runs down the left edge, inset 3 units at top and bottom.
                    nodes.rect(block.bounds, fill = PosterColors.withAlpha(palette.fill, theme.blockAlpha), cornerRadius = blockRadius, key = "block_bg_$index")
                    nodes.rect(block.bounds, stroke = PosterColors.withAlpha(palette.border, 0.9f), strokeWidth = theme.borderWidthPx * unit, cornerRadius = blockRadius, key = "block_border_$index")
                    nodes.rect(PosterBox(block.bounds.left, block.bounds.top + 3f * unit, block.bounds.left + 4f * unit, block.bounds.bottom - 3f * unit), fill = palette.accentBar, cornerRadius = 2f * unit, key = "block_bar_$index")
                }
                PosterBlockStyle.OUTLINE -> {
                    // OUTLINE uses a 10% fill, a stroked border and an accent dot 6 units in and 8
                    // down.
                    nodes.rect(block.bounds, fill = PosterColors.withAlpha(palette.fill, 0.10f), cornerRadius = blockRadius, key = "block_bg_$index")
                    nodes.rect(block.bounds, stroke = PosterColors.withAlpha(palette.border, 0.8f), strokeWidth = unit * 1.1f, cornerRadius = blockRadius, key = "block_border_$index")
                    nodes.circle(block.bounds.left + 6f * unit, block.bounds.top + 8f * unit, 2.4f * unit, fill = palette.accentBar, key = "block_dot_$index")
                }
                PosterBlockStyle.CARD -> {
                    // CARD fills with the theme's blockBase rather than palette.fill. The course
                    // colour appears only in the 4-unit strip along the top and in the dot.
                    nodes.rect(block.bounds, fill = theme.palette.blockBase, cornerRadius = blockRadius, key = "block_bg_$index")
                    nodes.rect(block.bounds, stroke = PosterColors.withAlpha(palette.border, 0.45f), strokeWidth = unit, cornerRadius = blockRadius, key = "block_border_$index")
                    nodes.rect(
                        bounds = PosterBox(block.bounds.left, block.bounds.top, block.bounds.right, block.bounds.top + 4f * unit),
                        fill = palette.fill,
                        cornerRadius = 2f * unit,
                        key = "block_strip_$index",
                    )
                    nodes.circle(block.bounds.left + 10f * unit, block.bounds.top + 12f * unit, 3f * unit, fill = palette.accentBar, key = "block_dot_$index")
                }
                PosterBlockStyle.GLASS -> {
                    nodes.rect(block.bounds, fill = PosterColors.withAlpha(palette.fill, 0.30f), cornerRadius = blockRadius, key = "block_bg_$index")
                    nodes.rect(block.bounds, stroke = PosterColors.withAlpha(palette.border, 0.8f), strokeWidth = unit * 1.1f, cornerRadius = blockRadius, key = "block_border_$index")
                    nodes.line(block.bounds.left + 6f * unit, block.bounds.top + 1f * unit, block.bounds.right - 6f * unit, block.bounds.top + 1f * unit, PosterColors.withAlpha(theme.palette.highlight, 0.55f), widthPx = unit, key = "block_highlight_$index")
                }
                PosterBlockStyle.STICKY -> {
                    nodes.rect(block.bounds.offset(3f * unit, 3f * unit), fill = PosterColors.darken(palette.fill, 0.18f), cornerRadius = blockRadius, key = "block_back_$index")
                    nodes.rect(block.bounds, fill = palette.fill, cornerRadius = blockRadius, key = "block_bg_$index")
                    nodes.rect(block.bounds, stroke = PosterColors.withAlpha(palette.border, 0.5f), strokeWidth = unit, cornerRadius = blockRadius, key = "block_border_$index")
                    nodes.rect(
                        bounds = PosterBox(block.bounds.left + 5f * unit, block.bounds.top - 4f * unit, block.bounds.left + block.bounds.width * 0.42f, block.bounds.top + 5f * unit),
                        fill = PosterColors.withAlpha(theme.palette.accent, 0.25f),
                        cornerRadius = unit,
                        rotationDeg = -1.8f,
                        key = "block_tape_$index",
                    )
                    nodes.line(block.bounds.left + 6f * unit, block.bounds.bottom - 4f * unit, block.bounds.right - 6f * unit, block.bounds.bottom - 4f * unit, PosterColors.withAlpha(palette.border, 0.5f), widthPx = unit, dash = listOf(3f * unit, 3f * unit), key = "block_bottom_dash_$index")
                }
            }

            // Badges are appended after the block body, so they follow it in the node list. The
            // suffix keeps the corner and week badge keys apart.
            block.cornerBadge?.let { badge -> drawBadge(nodes, badge, theme, template, unit, index, "corner") }
            block.weekBadge?.let { badge -> drawBadge(nodes, badge, theme, template, unit, index, "week") }

            // Solid styles use the palette's onFill colours, and other styles except OUTLINE use
            // palette text and muted. OUTLINE, whose fill is only 10% course colour, uses the
            // theme's body and muted.
            val textColor = when (style) {
                PosterBlockStyle.SOLID, PosterBlockStyle.MAGAZINE_SOLID -> palette.onFill
                PosterBlockStyle.OUTLINE -> theme.palette.body
                else -> palette.text
            }
            val mutedColor = when (style) {
                PosterBlockStyle.SOLID, PosterBlockStyle.MAGAZINE_SOLID -> PosterColors.withAlpha(palette.onFill, 0.82f)
                PosterBlockStyle.OUTLINE -> theme.palette.muted
                else -> palette.muted
            }
            // Labels arrive from the layout already sized and positioned, so they go straight to
            // nodes.text instead of through addFittedText. Only CourseTitle uses the main colour;
            // every other role is muted, all at 98% alpha. Two labels with the same role in one
            // block get the same key.
            for (line in block.labels) {
                val color = if (line.role == PosterTextRole.CourseTitle) textColor else mutedColor
                nodes.text(
                    bounds = line.bounds,
                    text = line.text,
                    sizePx = line.sizePx,
                    weight = line.weight,
                    family = line.family,
                    color = PosterColors.withAlpha(color, 0.98f),
                    baselineY = line.baselineY,
                    align = PosterTextAlign.Start,
                    letterSpacingEm = line.letterSpacingEm,
                    italic = line.italic,
                    key = "block_text_${index}_${line.role.name.lowercase()}",
                )
            }
        }
    }

    /**
     * Returns a fixed radius per block style, scaled by cornerScale and unit. With cornerScale 1
     * and unit 2: CARD 26, GLASS 22, TINTED 16, SOLID 10, OUTLINE 8, STICKY 4, and MAGAZINE_SOLID
     * always 0.
     */
    private fun blockRadius(style: PosterBlockStyle, theme: PosterTheme, unit: Float) = when (style) {
        PosterBlockStyle.TINTED -> 8f * theme.cornerScale * unit
        PosterBlockStyle.OUTLINE -> 4f * theme.cornerScale * unit
        PosterBlockStyle.SOLID -> 5f * theme.cornerScale * unit
        PosterBlockStyle.MAGAZINE_SOLID -> 0f
        PosterBlockStyle.CARD -> 13f * theme.cornerScale * unit
        PosterBlockStyle.GLASS -> 11f * theme.cornerScale * unit
        PosterBlockStyle.STICKY -> 2f * theme.cornerScale * unit
    }

    /**
     * Draws one badge: a shaped background for every style except UNDERLINE, the badge text
     * centred at its own size, and an underline for UNDERLINE.
     */
    private fun drawBadge(
        nodes: NodeBuilder,
        badge: PosterBadgeMark,
        theme: PosterTheme,
        template: PosterTemplate,
        unit: Float,
        index: Int,
        suffix: String,
    ) {
        val bounds = badge.bounds
        // PILL uses half the height, so the ends are fully round; CIRCLE uses half the shorter
        // side. For a 40×18 badge both give 9.
        val radius = when (template.badgeStyle) {
            PosterBadgeStyle.PILL -> bounds.height * 0.5f
            PosterBadgeStyle.SQUARE -> 2f * unit
            PosterBadgeStyle.CIRCLE -> minOf(bounds.width, bounds.height) * 0.5f
            PosterBadgeStyle.TAG -> 3f * unit
            PosterBadgeStyle.TAPE -> unit
            PosterBadgeStyle.UNDERLINE -> 0f
        }
        if (template.badgeStyle != PosterBadgeStyle.UNDERLINE) {
            nodes.rect(
                bounds = bounds,
                fill = badge.background,
                cornerRadius = radius,
                rotationDeg = if (template.badgeStyle == PosterBadgeStyle.TAPE) -1.2f else 0f,
                key = "badge_bg_${index}_$suffix",
            )
            // TAG adds a small hole 4 units in from the left edge, in the text colour at 55%
            // alpha.
            if (template.badgeStyle == PosterBadgeStyle.TAG) {
                nodes.circle(bounds.left + 4f * unit, bounds.centerY, 1.4f * unit, fill = PosterColors.withAlpha(badge.textColor, 0.55f), key = "badge_hole_${index}_$suffix")
            }
        }
        // sizeOverride makes the badge's own text size the starting size; addFittedText can still
        // shrink it if it does not fit the badge bounds.
        addFittedText(
            nodes = nodes,
            text = badge.text,
            box = bounds,
            style = theme.typography.badge.copy(badge.textSizePx),
            color = badge.textColor,
            align = PosterTextAlign.Center,
            maxLines = 1,
            unit = unit,
            verticalCenter = true,
            sizeOverride = badge.textSizePx,
        )
        if (template.badgeStyle == PosterBadgeStyle.UNDERLINE) {
            // The underline runs along the badge's bottom edge and is appended after the text.
            nodes.line(bounds.left, bounds.bottom, bounds.right, bounds.bottom, badge.textColor, widthPx = unit * 1.2f, key = "badge_underline_${index}_$suffix")
        }
    }

    /**
     * Draws the footer rule, the primary and secondary lines, the page mark and the watermark.
     * When the footer is 1 px tall or less, all of these are skipped, including the watermark,
     * since drawWatermark is called only here.
     */
    private fun drawFooter(
        nodes: NodeBuilder,
        layout: PosterLayoutResult,
        theme: PosterTheme,
        template: PosterTemplate,
        copy: PosterCopy,
        export: PosterExportPlan,
        unit: Float,
    ) {
        val footer = layout.geometry.footer
        if (footer.height <= 1f) {
            return
        }
        nodes.line(footer.left, footer.top, footer.right, footer.top, theme.palette.divider(theme), widthPx = unit, key = "footer_rule")
        val watermark = export.watermark
        // Reserves 42% of the footer width on the right when a visible watermark is placed in
        // FOOTER or CORNER.
        val reserveRight = if (
            watermark.visible &&
            (watermark.placement == PosterWatermarkPlacement.FOOTER || watermark.placement == PosterWatermarkPlacement.CORNER)
        ) {
            0.42f
        } else {
            0f
        }
        // The primary line ends 2% short of the reserved area. For a footer from 0 to 1000, that
        // is 980 without a watermark and 560 with one.
        val primaryRight = footer.left + footer.width * (1f - reserveRight - 0.02f)
        addFittedText(
            nodes = nodes,
            text = copy.footerPrimary,
            box = PosterBox(footer.left, footer.top + 4f * unit, primaryRight, footer.bottom),
            style = theme.typography.footer,
            color = theme.palette.footer,
            align = PosterTextAlign.Start,
            maxLines = 1,
            unit = unit,
            verticalCenter = true,
        )
        // The secondary line is drawn only when nothing is reserved, from 45% of the width to the
        // right edge.
        if (reserveRight <= 0f) {
            addFittedText(
                nodes = nodes,
                text = copy.footerSecondary,
                box = PosterBox(footer.left + footer.width * 0.45f, footer.top + 4f * unit, footer.right, footer.bottom),
                style = theme.typography.caption,
                color = PosterColors.withAlpha(theme.palette.footer, 0.85f),
                align = PosterTextAlign.End,
                maxLines = 1,
                unit = unit,
                verticalCenter = true,
            )
        }
        // The page mark is end-aligned across the whole footer, so it shares the right edge with
        // the secondary line and is appended after it.
        if (copy.pageMark.isNotBlank()) {
            addFittedText(
                nodes = nodes,
                text = copy.pageMark,
                box = PosterBox(footer.left, footer.top + 4f * unit, footer.right, footer.bottom),
                style = theme.typography.caption,
                color = PosterColors.withAlpha(theme.palette.footer, 0.65f),
                align = PosterTextAlign.End,
                maxLines = 1,
                unit = unit,
                verticalCenter = true,
            )
        }
        // The watermark comes last in the footer, after all footer text.
        drawWatermark(nodes, footer, theme, export, unit)
    }

    /**
     * Draws the export watermark in one of four placements, using the watermark's own bounds,
     * size, colour, opacity and rotation.
     */
    private fun drawWatermark(
        nodes: NodeBuilder,
        footer: PosterBox,
        theme: PosterTheme,
        export: PosterExportPlan,
        unit: Float,
    ) {
        val watermark = export.watermark
        if (watermark.isEmpty) {
            return
        }
        // Fits the watermark text on one line within 96% of its bounds width at its base size. If
        // nothing fits, nothing is drawn.
        val fitted = PosterTextMetrics.singleLine(watermark.text, watermark.bounds.width * 0.96f, watermark.textSizePx, theme.typography.watermark)
        if (fitted.isBlank()) {
            return
        }
        when (watermark.placement) {
            PosterWatermarkPlacement.FOOTER, PosterWatermarkPlacement.CORNER -> {
                // The baseline sits 0.28 of the text size below the bounds centre; at size 20 that
                // is 5.6 px.
                nodes.text(
                    bounds = watermark.bounds,
                    text = fitted,
                    sizePx = watermark.textSizePx,
                    weight = theme.typography.watermark.weight,
                    family = theme.typography.watermark.family,
                    color = PosterColors.withAlpha(watermark.color, watermark.opacity),
                    baselineY = watermark.bounds.centerY + watermark.textSizePx * 0.28f,
                    align = PosterTextAlign.End,
                    letterSpacingEm = theme.typography.watermark.letterSpacingEm,
                    key = "watermark",
                )
            }
            PosterWatermarkPlacement.BOTTOM_BAND -> {
                // BOTTOM_BAND puts a pageAlt band at 85% alpha behind centred text.
                nodes.rect(watermark.bounds, fill = PosterColors.withAlpha(theme.palette.pageAlt, 0.85f), key = "watermark_band")
                nodes.text(
                    bounds = watermark.bounds,
                    text = fitted,
                    sizePx = watermark.textSizePx,
                    weight = theme.typography.watermark.weight,
                    family = theme.typography.watermark.family,
                    color = PosterColors.withAlpha(watermark.color, watermark.opacity),
                    baselineY = watermark.bounds.centerY + watermark.textSizePx * 0.28f,
                    align = PosterTextAlign.Center,
                    letterSpacingEm = theme.typography.watermark.letterSpacingEm,
                    key = "watermark",
                )
            }
            PosterWatermarkPlacement.DIAGONAL -> {
                // DIAGONAL draws the text at 1.8 times the watermark size, centred on the bounds
                // centre and rotated by rotationDeg.
                nodes.text(
                    bounds = watermark.bounds,
                    text = fitted,
                    sizePx = watermark.textSizePx * 1.8f,
                    weight = theme.typography.watermark.weight,
                    family = theme.typography.watermark.family,
                    color = PosterColors.withAlpha(watermark.color, watermark.opacity),
                    baselineY = watermark.bounds.centerY,
                    align = PosterTextAlign.Center,
                    letterSpacingEm = theme.typography.watermark.letterSpacingEm,
                    rotationDeg = watermark.rotationDeg,
                    key = "watermark",
                )
            }
        }
    }

    /**
     * Adds template decorations around the content box. These are appended after everything else,
     * so they come last in the node list.
     */
    private fun drawDecorations(
        nodes: NodeBuilder,
        layout: PosterLayoutResult,
        theme: PosterTheme,
        template: PosterTemplate,
        copy: PosterCopy,
        export: PosterExportPlan,
        unit: Float,
    ) {
        val content = layout.geometry.content

        if (template.has(PosterDecoration.COVER_LINES)) {
            // The gutter is 36% of the canvas width outside the content, at least 10 units. A 1080
            // px canvas with 960 px of content at unit 1 gives 43.2, and the lines sit 0.55·43.2 =
            // 23.76 px outside each side of the content.
            val gutter = maxOf(unit * 10f, (layout.geometry.canvas.widthPx - content.width) * 0.36f)
            val leftX = content.left - gutter * 0.55f
            val rightX = content.right + gutter * 0.55f
            nodes.line(leftX, content.top + 20f * unit, leftX, content.bottom - 20f * unit, PosterColors.withAlpha(theme.palette.accent, 0.35f), widthPx = unit, key = "cover_line_l")
            nodes.line(rightX, content.top + 20f * unit, rightX, content.bottom - 20f * unit, PosterColors.withAlpha(theme.palette.accent, 0.35f), widthPx = unit, key = "cover_line_r")
            // Up to three cover lines run down the left gutter, 34 units apart, starting 40 units
            // below the content top. Each is rotated −90° in a box left of the left line, max(12
            // units, 0.72·gutter) wide, which is 31.1 px in the example above.
            copy.coverLines.take(3).forEachIndexed { index, line ->
                val rowY = content.top + 40f * unit + index * 34f * unit
                val availableWidth = maxOf(12f * unit, gutter * 0.72f)
                nodes.text(
                    bounds = PosterBox(leftX - availableWidth - 2f * unit, rowY, leftX - 2f * unit, rowY + 22f * unit),
                    text = line,
                    sizePx = 11f * unit,
                    weight = PosterWeight.SemiBold,
                    family = PosterFontFamily.Mono,
                    color = PosterColors.withAlpha(theme.palette.muted, 0.85f),
                    baselineY = rowY + 12f * unit,
                    align = PosterTextAlign.Center,
                    rotationDeg = -90f,
                    key = "cover_line_text_$index",
                )
            }
        }

        if (template.has(PosterDecoration.STAMP)) {
            // The stamp is centred 74 units in from the content's right edge and 82 up from its
            // bottom. Its rings have radii 46 and 46·0.78 = 35.88 units, and the text box spans
            // the outer diameter, tilted −12°.
            val center = content.right - 74f * unit
            val bottom = content.bottom - 82f * unit
            nodes.circle(center, bottom, 46f * unit, stroke = PosterColors.withAlpha(theme.palette.stamp, 0.55f), strokeWidth = 1.6f * unit, key = "stamp_circle")
            nodes.circle(center, bottom, 46f * unit * 0.78f, stroke = PosterColors.withAlpha(theme.palette.stamp, 0.35f), strokeWidth = unit, key = "stamp_circle_inner")
            nodes.text(
                bounds = PosterBox(center - 46f * unit, bottom - 46f * unit * 0.3f, center + 46f * unit, bottom + 46f * unit * 0.3f),
                text = copy.stamp,
                sizePx = 12f * unit,
                weight = PosterWeight.Bold,
                family = PosterFontFamily.Mono,
                color = PosterColors.withAlpha(theme.palette.stamp, 0.7f),
                baselineY = bottom + 4f * unit,
                align = PosterTextAlign.Center,
                rotationDeg = -12f,
                key = "stamp_text",
            )
        }

        // The first tape spans 3–34% of the content width and straddles the header top (4 units
        // above to 18 below). The second spans 70–98% and straddles the week strip bottom (8 above
        // to 12 below).
        if (template.has(PosterDecoration.WASHI)) {
            nodes.rect(
                bounds = PosterBox(content.left + content.width * 0.03f, layout.geometry.header.top - 4f * unit, content.left + content.width * 0.34f, layout.geometry.header.top + 18f * unit),
                fill = PosterColors.withAlpha(theme.palette.accent, 0.18f),
                cornerRadius = unit,
                rotationDeg = -2.2f,
                key = "washi_1",
            )
            nodes.rect(
                bounds = PosterBox(content.right - content.width * 0.30f, layout.geometry.weekStrip.bottom - 8f * unit, content.right - content.width * 0.02f, layout.geometry.weekStrip.bottom + 12f * unit),
                fill = PosterColors.withAlpha(theme.palette.accent, 0.14f),
                cornerRadius = unit,
                rotationDeg = 1.8f,
                key = "washi_2",
            )
        }

        if (template.has(PosterDecoration.DOT_ACCENT)) {
            // Five dots step left from 18 units inside the right edge at x offsets 18, 31, 44, 57
            // and 70, alternating 0 and 8 units down. Alpha falls from 0.35 to 0.19.
            repeat(5) { i ->
                nodes.circle(
                    centerX = content.right - (18f + i * 13f) * unit,
                    centerY = content.top + 10f * unit + (i % 2) * 8f * unit,
                    radius = 2.4f * unit,
                    fill = PosterColors.withAlpha(theme.palette.accent, 0.35f - i * 0.04f),
                    key = "dot_accent_$i",
                )
            }
        }

        // This page mark appears only when copy.pageMark is blank, because drawFooter draws the
        // copy's page mark otherwise. It sits 8 to 28 units below the content box and shows "P."
        // plus the issue number.
        if (template.has(PosterDecoration.PAGE_MARK) && copy.pageMark.isBlank()) {
            nodes.text(
                bounds = PosterBox(content.right - 80f * unit, content.bottom + 8f * unit, content.right, content.bottom + 28f * unit),
                text = "P.${copy.issueNo}",
                sizePx = 10f * unit,
                weight = PosterWeight.Medium,
                family = PosterFontFamily.Mono,
                color = theme.palette.faint,
                baselineY = content.bottom + 21f * unit,
                align = PosterTextAlign.End,
                key = "page_mark",
            )
        }

        if (template.has(PosterDecoration.COVER_LINES) && export.watermark.visible) {
        }
    }

    /**
     * Sanitizes and wraps text into box, shrinking the size until the lines fit. It appends one
     * text node per line and returns the y where the text ends, which callers use to stack the
     * next row.
     */
    private fun addFittedText(
        nodes: NodeBuilder,
        text: String,
        box: PosterBox,
        style: PosterTypeStyle,
        color: Int,
        align: PosterTextAlign,
        maxLines: Int,
        unit: Float,
        verticalCenter: Boolean,
        sizeOverride: Float? = null,
    ): Float {
        val source = PosterTextMetrics.sanitize(text)
        // For blank text, or a box 1 px or less in either direction, nothing is drawn and box.top
        // is returned, so a chained cursor does not advance.
        if (source.isBlank() || box.width <= 1f || box.height <= 1f) {
            return box.top
        }
        // The starting size comes from the style and the builder's width, unless an override is
        // given. It is never below 6 units.
        var size = (sizeOverride ?: style.sizePx(nodes.width, 1f)).coerceAtLeast(6f * unit)
        var lines = emptyList<String>()
        // This first line height is replaced inside the loop by PosterTextMetrics.lineHeight for
        // each tried size.
        var lineHeight = style.lineHeight * size
        // Shrink the text size until the wrapped lines fit the box height.
        for (attempt in 0 until 6) {
            val candidate = if (style.uppercase) source.uppercase() else source
            lines = PosterTextMetrics.wrap(candidate, box.width, size, style, maxLines)
            lineHeight = PosterTextMetrics.lineHeight(size, style)
            // The text fits when lines × lineHeight is within the box height plus a 1 px
            // tolerance.
            if (lines.size * lineHeight <= box.height + 1f) {
                break
            }
            // The loop also stops at the 6-unit floor or on the sixth try. The last wrap is then
            // drawn even if it is still taller than the box.
            if (size <= 6f * unit || attempt == 5) {
                break
            }
            // Each retry uses 88% of the previous size, so a 48 px start tries 48, 42.24, 37.17,
            // 32.71, 28.79 and 25.33.
            size = (size * 0.88f).coerceAtLeast(6f * unit)
        }
        // If wrapping produced no lines, nothing is drawn and box.top is returned.
        if (lines.isEmpty()) {
            return box.top
        }
        val textHeight = lines.size * lineHeight
        // Centring splits the spare height: a 40 px box holding two 15 px lines starts 5 px below
        // its top. Text taller than the box starts above box.top.
        val startY = if (verticalCenter) {
            box.top + (box.height - textHeight) * 0.5f
        } else {
            box.top
        }
        lines.forEachIndexed { index, line ->
            val top = startY + index * lineHeight
            val bounds = PosterBox(box.left, top, box.right, top + lineHeight)
            // The baseline is the font ascent plus 32% of the line's extra leading. At size 20
            // with a 26 px line height, that is ascent(20) + 1.92.
            val baseline = top + PosterTextMetrics.ascent(size) + (lineHeight - size) * 0.32f
            // Each key combines the style's hash, the line index and the builder's current
            // sequence, so lines from different calls can be told apart.
            nodes.text(
                bounds = bounds,
                text = line,
                sizePx = size,
                weight = style.weight,
                family = style.family,
                color = color,
                baselineY = baseline,
                align = align,
                letterSpacingEm = style.letterSpacingEm,
                italic = style.italic,
                key = "txt_${style.hashCode()}_${index}_${nodes.sequence}",
            )
        }
        // Returns the bottom of the last line, which is past box.bottom when the text still
        // overflowed after shrinking.
        return startY + textHeight
    }

    /**
     * Colour for the footer rule: a fixed constant colour at 12% alpha on dark themes, and
     * otherwise this palette's gridStrong at 55% alpha.
     */
    private fun PosterPalette.divider(theme: PosterTheme): Int {
        return if (theme.dark) PosterColors.withAlpha(0xFFFFFFFF.toInt(), 0.12f) else PosterColors.withAlpha(gridStrong, 0.55f)
    }
}
