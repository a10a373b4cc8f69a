/*
 * Derives per-card presentation metrics from a resolved GridSpec, reusing AdaptiveGrid's
 * title-line and meta rules, and offers width-only shortcuts that read columns or tile size from
 * GridCatalog.computed.
 */
@file:JvmName("AdaptiveGridKt")

package com.cyrovio.schedule.core.domain.adaptive

fun cardMetricsFor(spec: GridSpec): CardMetrics {
    // Either a tile under 140 dp or Compact density marks the card compact, so a wide Compact tile
    // still counts.
    val isCompact = spec.tileWidthDp < 140f || spec.density == GridDensity.Compact
    val titleLines = AdaptiveGrid.titleLinesFor(
        kind = spec.kind,
        tileWidthDp = spec.tileWidthDp,
        fontScale = spec.fontScale
    )
    val showsMeta = AdaptiveGrid.showsMeta(
        kind = spec.kind,
        tileWidthDp = spec.tileWidthDp,
        fontScale = spec.fontScale
    )
    // Horizontal padding steps by tile width (20, 24, 28 dp), while vertical padding and content
    // gap step by density.
    val horizontalPadding = when {
        spec.tileWidthDp < 120f -> 20f
        spec.tileWidthDp < 180f -> 24f
        else -> 28f
    }
    val contentGap = when (spec.density) {
        GridDensity.Compact -> 10f
        GridDensity.Comfortable -> 14f
        GridDensity.Spacious -> 18f
    }
    val verticalPadding = when (spec.density) {
        GridDensity.Compact -> 14f
        GridDensity.Comfortable -> 18f
        GridDensity.Spacious -> 22f
    }
    val minTouchTarget = spec.density.targetTouchDp
    return CardMetrics(
        titleLines = titleLines,
        showsMeta = showsMeta,
        horizontalPaddingDp = horizontalPadding,
        verticalPaddingDp = verticalPadding,
        contentGapDp = contentGap,
        minTouchTargetDp = minTouchTarget,
        compact = isCompact
    )
}

/**
 * Delegates to [GridCatalog] rather than maintaining a second set of
 * breakpoints.
 */
fun columnsFor(
    widthDp: Float,
    kind: CardKind = CardKind.CourseCard,
    fontScale: Float = 1f
): Int = GridCatalog.computed(widthDp, kind, fontScale).columns

/**
 * Returns width to height as a pair, both taken from one computed spec.
 */
fun courseTileSize(widthDp: Float, fontScale: Float = 1f): Pair<Float, Float> {
    val spec = GridCatalog.computed(widthDp, CardKind.CourseCard, fontScale)
    return spec.tileWidthDp to spec.tileHeightDp
}
