/*
 * Turns a GridRequest into a concrete GridSpec by sanitizing font scale, choosing a density from
 * the safe width, and settling padding and gap. It then derives a font-scaled minimum tile width,
 * a column count, tile width and aspect-based height, rows that fit the safe height, and a short
 * rationale string. The public helpers are the same building blocks, exposed so spans, pagination,
 * title lines and meta visibility follow identical rules.
 */
package com.cyrovio.schedule.core.domain.adaptive

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Density-aware visual grid defaults.  Widths and heights are geometry
 * anchors, not typography sizes.
 */
object AdaptiveGrid {
    const val HardMaxColumns = 8
    const val HardMinColumns = 1
    const val MaxFontWidthFactor = 1.45f
    const val MinFontHeightFactor = 1f
    const val MaxFontHeightFactor = 1.6f

    fun resolve(request: GridRequest): GridSpec {
        val safeWidth = request.safeWidthDp
        val safeHeight = request.safeHeightDp
        val fontScale = request.fontScale.sanitizeFontScale()
        val density = GridDensityPolicy.forWindow(
            safeWidth,
            fontScale,
            request.density
        )
        // A request value overrides the density default; a non-finite override falls back to that
        // default, and a finite one is clamped to 0..48 dp.
        val padding = (request.paddingDp ?: density.pagePaddingDp)
            .sanitizeGap(density.pagePaddingDp)
        val gap = (request.gapDp ?: density.gapDp)
            .sanitizeGap(density.gapDp)
        // Padding is taken from both sides; the 1 dp floor keeps usable width positive even when
        // padding exceeds the window.
        val usableWidth = (safeWidth - padding * 2f)
            .coerceAtLeast(1f)
        val densityMin = when (request.kind) {
            CardKind.CourseCard -> density.minTileWidthDp
            CardKind.SummaryTile -> density.minTileWidthDp
            CardKind.StatTile -> density.minTileWidthDp
            CardKind.QuickAction, CardKind.GalleryTile -> 0f
        }
        // An explicit minimum wins only when finite and positive; otherwise the larger of the kind
        // minimum and density minimum is used, and QuickAction and GalleryTile add no density
        // floor.
        val minWidth = request.minTileWidthDp
            .takeIf { it.isFinite() && it > 0f }
            ?: maxOf(request.kind.minWidthDp, densityMin)
        val requestedMinWidth = minWidth * fontWidthFactor(fontScale)
        // The cap is applied after the 48 dp floor, so when usable width is under 48 dp the tile
        // minimum equals the usable width.
        val tileMin = requestedMinWidth.coerceAtLeast(48f).coerceAtMost(usableWidth)
        val maxColumns = request.maxColumns.coerceIn(
            HardMinColumns,
            HardMaxColumns
        )
        // Bounding the minimum by the already clamped maximum keeps minColumns <= maxColumns,
        // which the coerceIn below requires.
        val minColumns = request.minColumns.coerceIn(
            HardMinColumns,
            maxColumns
        )
        // Example: usable 600, tile minimum 148, gap 12 gives floor(612 / 160) = 3 columns before
        // the request bounds apply.
        val rawColumns = columnsForWidth(
            usableWidthDp = usableWidth,
            minTileWidthDp = tileMin,
            gapDp = gap,
            maxColumns = maxColumns
        ).coerceIn(minColumns, maxColumns)
        val tileWidth = tileWidthFor(usableWidth, rawColumns, gap)
        // The per-kind max width can shrink tiles below their column share, and the rest becomes
        // leftover: CourseCard, usable 812, 2 columns, gap 12 gives 400 dp shares clamped to 340,
        // used 692, leftover 120.
        val effectiveTileWidth = tileWidth.coerceAtMost(request.kind.maxWidthDp)
        val heightFactor = fontHeightFactor(fontScale)
        val effectiveTileHeight = (effectiveTileWidth / request.kind.preferredAspect)
            .coerceIn(
                request.kind.minHeightDp * heightFactor,
                request.kind.maxHeightDp * heightFactor
            )
        val widthClamped = effectiveTileWidth < tileWidth - 0.5f
        val usedWidth = rawColumns * effectiveTileWidth + gap * (rawColumns - 1)
        val gutter = (usableWidth - usedWidth).coerceAtLeast(0f)
        // Rows use the same floor formula as columns, with at least one row. Example: height 800,
        // padding 16, tile 132.4, gap 12 gives floor(780 / 144.4) = 5.
        val rows = if (safeHeight > 0f) {
            val heightWithoutPadding = (safeHeight - padding * 2f).coerceAtLeast(0f)
            floor((heightWithoutPadding + gap) / (effectiveTileHeight + gap))
                .toInt()
                .coerceAtLeast(1)
        } else {
            1
        }

        // Re-running the formula with the hard cap of 8 tells whether width alone would fit more
        // columns than allowed; reachedMin checks for too few the same way.
        val reachedMax = rawColumns == maxColumns &&
            columnsForWidth(
                usableWidthDp = usableWidth,
                minTileWidthDp = tileMin,
                gapDp = gap,
                maxColumns = HardMaxColumns
            ) > maxColumns
        val reachedMin = rawColumns == minColumns &&
            columnsForWidth(
                usableWidthDp = usableWidth,
                minTileWidthDp = tileMin,
                gapDp = gap,
                maxColumns = HardMaxColumns
            ) < minColumns
        val hint = buildString {
            append("可用 ")
            append(usableWidth.roundToInt())
            append("dp ÷ 最小卡宽 ")
            append(tileMin.roundToInt())
            append("dp → ")
            append(rawColumns)
            append(" 列")
            if (reachedMax) append("（已达列数上限）")
            if (reachedMin) append("（已到最少列数）")
            if (widthClamped) append("，单卡限宽 ${effectiveTileWidth.roundToInt()}dp")
        }

        return GridSpec(
            columns = rawColumns,
            rows = rows,
            tileWidthDp = effectiveTileWidth,
            tileHeightDp = effectiveTileHeight,
            gapDp = gap,
            paddingDp = padding,
            contentWidthDp = usableWidth,
            usedWidthDp = usedWidth,
            leftoverDp = gutter,
            density = density,
            kind = request.kind,
            minTileWidthDp = tileMin,
            fontScale = fontScale,
            hitMaxColumns = reachedMax,
            hitMinColumns = reachedMin,
            rationale = hint
        )
    }

    fun columnsForWidth(
        usableWidthDp: Float,
        minTileWidthDp: Float,
        gapDp: Float,
        maxColumns: Int
    ): Int {
        // Non-finite inputs fall back to 1 dp usable width, a 120 dp card and no gap, and the
        // result is kept between 1 and the clamped maximum.
        val usable = usableWidthDp.takeIf { it.isFinite() }?.coerceAtLeast(1f) ?: 1f
        val cardWidth = minTileWidthDp
            .takeIf { it.isFinite() }
            ?.coerceAtLeast(1f) ?: 120f
        val gap = if (gapDp.isFinite()) gapDp.coerceAtLeast(0f) else 0f
        val formula = floor((usable + gap) / (cardWidth + gap)).toInt()
        val hardMax = maxColumns.coerceIn(HardMinColumns, HardMaxColumns)
        return formula.coerceIn(HardMinColumns, hardMax)
    }

    /** Width available to each tile after subtracting every interstitial gap. */
    fun tileWidthFor(
        usableWidthDp: Float,
        columns: Int,
        gapDp: Float
    ): Float {
        val count = columns.coerceAtLeast(1)
        val usable = usableWidthDp.takeIf { it.isFinite() }?.coerceAtLeast(1f) ?: 1f
        val gap = if (gapDp.isFinite()) gapDp.coerceAtLeast(0f) else 0f
        val totalGap = gap * (count - 1)
        // Example: 600 dp, 3 columns, gap 12 gives (600 - 24) / 3 = 192 dp per tile.
        return ((usable - totalGap) / count)
    }

    /** Height derived from the requested aspect ratio, then kept readable. */
    fun tileHeightFor(
        widthDp: Float,
        kind: CardKind,
        fontScale: Float = 1f
    ): Float {
        val safeWidth = widthDp.takeIf { it.isFinite() }?.coerceAtLeast(1f) ?: 1f
        val heightFactor = fontHeightFactor(fontScale.sanitizeFontScale())
        // Same aspect-then-clamp rule as resolve: a 192 dp CourseCard is 192 / 1.45 ≈ 132 dp tall
        // at scale 1.
        return (safeWidth / kind.preferredAspect)
            .coerceIn(
                kind.minHeightDp * heightFactor,
                kind.maxHeightDp * heightFactor
            )
    }

    /**
     * Maps a wanted share of row width to an integer span, rounded up and
     * kept within the column count.
     */
    fun spanFor(requestedRatio: Float, columns: Int): Int {
        val count = columns.coerceAtLeast(1)
        val ratio = if (requestedRatio.isFinite()) {
            requestedRatio.coerceIn(0f, 1f)
        } else {
            1f
        }
        // Example: ratio 0.5 over 3 columns gives ceil(1.5) = 2; ratio 0 gives 0, lifted to 1; a
        // non-finite ratio spans the whole row.
        return ceil(ratio * count)
            .toInt()
            .coerceIn(1, count)
    }

    /** Number of cards a non-scrolling region can show before paginating. */
    fun pageSize(spec: GridSpec): Int = spec.visibleTiles()

    fun pageCount(itemCount: Int, spec: GridSpec): Int {
        // Page size is floored at 1 so the division never hits zero; 10 items with 6 visible tiles
        // gives 2 pages.
        val pageSize = pageSize(spec).coerceAtLeast(1)
        return ceil(itemCount.coerceAtLeast(0).toFloat() / pageSize).toInt()
    }

    fun densityFor(
        widthDp: Float,
        fontScale: Float = 1f
    ): GridDensity = GridDensityPolicy.forWindow(widthDp, fontScale)

    fun fontWidthFactor(fontScale: Float): Float {
        val sanitized = fontScale.sanitizeFontScale()
        // Width grows by 45% of the font scale above 1, capped at 1.45: scale 2 gives 1.45, and
        // any scale at or below 1 gives 1.
        return (1f + (sanitized - 1f) * 0.45f)
            .coerceIn(1f, MaxFontWidthFactor)
    }

    fun fontHeightFactor(fontScale: Float): Float {
        val sanitized = fontScale.sanitizeFontScale()
        return (1f + (sanitized - 1f) * 0.60f)
            .coerceIn(MinFontHeightFactor, MaxFontHeightFactor)
    }

    /**
     * Title lines drop by one on narrow tiles and by one more at large font
     * scales, never below one.
     */
    fun titleLinesFor(
        kind: CardKind,
        tileWidthDp: Float,
        fontScale: Float
    ): Int {
        val width = tileWidthDp.sanitizeDimension(fallback = 160f)
        // Example: a two-line CourseCard 120 dp wide at scale 1.6 loses both reductions and is
        // lifted back to 1 line.
        val reducedByWidth = if (width < 130f) 1 else 0
        val reducedByFont = if (fontScale.sanitizeFontScale() >= 1.5f) 1 else 0
        return (kind.defaultTitleLines - reducedByWidth - reducedByFont)
            .coerceAtLeast(1)
    }

    fun showsMeta(
        kind: CardKind,
        tileWidthDp: Float,
        fontScale: Float
    ): Boolean {
        // Other kinds show meta only from 128 dp wide with a font scale under 1.6, compared
        // unsanitized.
        if (kind == CardKind.QuickAction || kind == CardKind.StatTile) return false
        return tileWidthDp >= 128f && fontScale < 1.6f
    }

    private fun Float.sanitizeGap(fallback: Float): Float =
        if (isFinite()) coerceIn(0f, 48f) else fallback

    private fun fontScaleFloor(fontScale: Float): Float =
        fontScale.sanitizeFontScale().coerceAtLeast(1f)
}
