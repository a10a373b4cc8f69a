/*
 * Draws the pieces of the search results list: line-art glyphs painted on a Canvas, a per-type
 * tone, group headers and result rows with highlighted matches. searchTypeTone maps a document
 * type to an accent color, a soft fill, a badge kind and a glyph, which SearchTypeBadge and
 * SearchGroupHeader then use. Both row kinds route taps through searchPressable, which tints the
 * row while it is pressed and fires a haptic before calling the handler. A hit's match ranges go
 * through clampHighlightRanges before they become bold accent spans, and each annotated string is
 * remembered against its inputs.
 */
package com.cyrovio.schedule.compose.search

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsHapticType
import com.cyrovio.schedule.compose.uikit.DsRowMetric
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.compose.uikit.dsContinuousShape
import com.cyrovio.schedule.compose.uikit.rememberDsHaptic
import com.cyrovio.schedule.core.domain.search.SearchDocType
import com.cyrovio.schedule.core.domain.search.SearchField
import com.cyrovio.schedule.core.domain.search.SearchHit
import kotlin.math.min

/**
 * Paints one glyph into a square canvas of the given size, so every glyph scales with that size.
 */
@Composable
fun SearchGlyphIcon(
    glyph: SearchGlyph,
    tint: Color,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier.size(size)) { drawSearchGlyph(glyph, tint) }
}

/**
 * All coordinates are fractions of the canvas. The stroke is 8.5% of the shorter side, so a 24px
 * canvas gets a stroke of about 2.04px. Circle and corner radii scale by width alone, which fits
 * the square canvas SearchGlyphIcon gives.
 */
private fun DrawScope.drawSearchGlyph(glyph: SearchGlyph, tint: Color) {
    val w = size.width
    val h = size.height
    val stroke = min(w, h) * 0.085f

    // Turns fractions into pixels, e.g. (.5, .5) on a 40x40 canvas becomes (20, 20).
    fun point(x: Float, y: Float): Offset = Offset(w * x, h * y)

    fun line(x1: Float, y1: Float, x2: Float, y2: Float, width: Float = stroke) {
        drawLine(
            color = tint,
            start = point(x1, y1),
            end = point(x2, y2),
            strokeWidth = width,
            cap = StrokeCap.Round,
        )
    }

    // Takes the edges as fractions and derives the size from them. For example, .16 to .84 on a
    // 40px canvas gives a width of 27.2px.
    fun outlineRect(left: Float, top: Float, right: Float, bottom: Float, radius: Float) {
        drawRoundRect(
            color = tint,
            topLeft = point(left, top),
            size = Size(w * (right - left), h * (bottom - top)),
            cornerRadius = CornerRadius(w * radius),
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )
    }

    when (glyph) {
        SearchGlyph.Search -> {
            drawCircle(tint, radius = w * .27f, center = point(.42f, .42f), style = Stroke(width = stroke))
            line(.62f, .62f, .87f, .87f)
        }
        // A slightly smaller lens and handle than Search, crossed by a diagonal slash that runs
        // corner to corner.
        SearchGlyph.SearchOff -> {
            drawCircle(tint, radius = w * .25f, center = point(.41f, .41f), style = Stroke(width = stroke))
            line(.6f, .6f, .82f, .82f)
            line(.18f, .18f, .82f, .82f)
        }
        SearchGlyph.Close -> {
            line(.27f, .27f, .73f, .73f)
            line(.73f, .27f, .27f, .73f)
        }
        SearchGlyph.Back -> {
            line(.86f, .5f, .18f, .5f)
            line(.18f, .5f, .39f, .29f)
            line(.18f, .5f, .39f, .71f)
        }
        // Points down. Callers rotate it: by 180 degrees for an expanded header and by -90 degrees
        // to point right in a result row.
        SearchGlyph.Chevron -> {
            line(.24f, .38f, .5f, .64f)
            line(.5f, .64f, .76f, .38f)
        }
        SearchGlyph.Course -> {
            outlineRect(.16f, .2f, .84f, .82f, .07f)
            line(.5f, .22f, .5f, .8f)
            line(.24f, .37f, .42f, .37f, width = stroke * .8f)
            line(.58f, .37f, .76f, .37f, width = stroke * .8f)
            line(.24f, .51f, .42f, .51f, width = stroke * .8f)
            line(.58f, .51f, .76f, .51f, width = stroke * .8f)
        }
        SearchGlyph.Event -> {
            outlineRect(.15f, .24f, .85f, .85f, .08f)
            line(.15f, .42f, .85f, .42f)
            line(.34f, .15f, .34f, .3f)
            line(.66f, .15f, .66f, .3f)
            drawCircle(tint, radius = w * .045f, center = point(.36f, .58f))
        }
        SearchGlyph.Exam -> {
            outlineRect(.25f, .15f, .75f, .85f, .06f)
            line(.39f, .13f, .61f, .13f, width = stroke * 1.1f)
            line(.35f, .55f, .46f, .66f, width = stroke * .9f)
            line(.46f, .66f, .66f, .4f, width = stroke * .9f)
        }
        SearchGlyph.Room -> {
            outlineRect(.2f, .15f, .8f, .85f, .06f)
            line(.2f, .85f, .86f, .85f)
            drawCircle(tint, radius = w * .04f, center = point(.68f, .53f))
        }
        SearchGlyph.Clock -> {
            drawCircle(tint, radius = w * .33f, center = point(.5f, .5f), style = Stroke(width = stroke))
            line(.5f, .5f, .5f, .29f)
            line(.5f, .5f, .65f, .58f)
        }
        // The only filled glyph: an eight-vertex star whose four tips sit at 8% and 92% of each
        // axis, with the inner corners at 39% and 61%.
        SearchGlyph.Spark -> {
            val shape = Path().apply {
                moveTo(w * .5f, h * .08f)
                lineTo(w * .61f, h * .39f)
                lineTo(w * .92f, h * .5f)
                lineTo(w * .61f, h * .61f)
                lineTo(w * .5f, h * .92f)
                lineTo(w * .39f, h * .61f)
                lineTo(w * .08f, h * .5f)
                lineTo(w * .39f, h * .39f)
                close()
            }
            drawPath(shape, tint)
        }
        SearchGlyph.Filter -> {
            line(.14f, .28f, .86f, .28f)
            line(.27f, .5f, .73f, .5f)
            line(.4f, .72f, .6f, .72f)
        }
        // Three lines make a triangle, then an exclamation stroke is drawn. Its dot is sized from
        // the stroke width, not the canvas width, so it keeps matching the line weight.
        SearchGlyph.Warning -> {
            line(.5f, .13f, .9f, .84f)
            line(.9f, .84f, .1f, .84f)
            line(.1f, .84f, .5f, .13f)
            line(.5f, .4f, .5f, .6f)
            drawCircle(tint, radius = stroke * .55f, center = point(.5f, .72f))
        }
    }
}

/**
 * Each of the five document types gets its own accent, soft fill, badge kind and glyph. SETTING
 * uses neutral colors and the Filter glyph instead of a type-specific one.
 */
@Composable
fun searchTypeTone(type: SearchDocType): SearchTypeTone = when (type) {
    SearchDocType.COURSE -> SearchTypeTone(DsColor.primary, DsColor.primarySoft, DsBadgeKind.Primary, SearchGlyph.Course)
    SearchDocType.EVENT -> SearchTypeTone(DsColor.info, DsColor.infoSoft, DsBadgeKind.Info, SearchGlyph.Event)
    SearchDocType.EXAM -> SearchTypeTone(DsColor.warningText, DsColor.warningSoft, DsBadgeKind.Warning, SearchGlyph.Exam)
    SearchDocType.ROOM -> SearchTypeTone(DsColor.successText, DsColor.successSoft, DsBadgeKind.Success, SearchGlyph.Room)
    SearchDocType.SETTING -> SearchTypeTone(DsColor.textBody, DsColor.bgPress, DsBadgeKind.Neutral, SearchGlyph.Filter)
}

/**
 * The soft fill is clipped to a continuous shape with a corner radius of 32% of the size, and the
 * glyph is drawn at half the size in the accent color. A 40dp badge therefore has 12.8dp corners
 * and a 20dp glyph.
 */
@Composable
fun SearchTypeBadge(
    type: SearchDocType,
    modifier: Modifier = Modifier,
    size: Dp = DsRowMetric.iconSize,
) {
    val tone = searchTypeTone(type)
    Box(
        modifier = modifier
            .size(size)
            .clip(dsContinuousShape(size * .32f))
            .background(tone.soft),
        contentAlignment = Alignment.Center,
    ) {
        SearchGlyphIcon(tone.glyph, tone.accent, size * .5f)
    }
}

/**
 * Uses no ripple (indication is null). While pressed, a title-colored background at 6% alpha shows
 * instead, read from the same interaction source that the clickable feeds. The wrapped click
 * lambda is re-created only when haptic or onClick changes. It plays the haptic before the
 * caller's handler runs.
 */
@Composable
fun Modifier.searchPressable(onClick: () -> Unit): Modifier {
    val haptic = rememberDsHaptic()
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    return background(DsColor.textTitle.copy(alpha = if (pressed) .06f else 0f))
        .clickable(
            interactionSource = source,
            indication = null,
            onClick = remember(haptic, onClick) {
                {
                    haptic(DsHapticType.VirtualKey)
                    onClick()
                }
            },
        )
}

/**
 * The whole row toggles. The chevron angle animates toward 180 degrees when expanded and back to 0
 * when collapsed, rather than jumping.
 */
@Composable
fun SearchGroupHeader(
    type: SearchDocType,
    count: Int,
    expanded: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val tone = searchTypeTone(type)
    val angle by animateFloatAsState(
        targetValue = if (expanded) 180f else 0f,
        label = "search-group-chevron",
    )
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .searchPressable(onToggle)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SearchTypeBadge(type, size = 30.dp)
        Spacer(Modifier.width(10.dp))
        BasicText(
            text = type.label,
            style = DsType.rowTitle.copy(color = tone.accent),
            maxLines = 1,
        )
        Spacer(Modifier.width(8.dp))
        // The count appears in a badge of the type's kind.
        DsBadge(count.toString(), tone.badge)
        // The weighted spacer pushes the state label and the chevron to the trailing edge.
        Spacer(Modifier.weight(1f))
        // The label reflects the current state, alongside the rotated chevron.
        BasicText(
            text = if (expanded) "收起" else "展开",
            style = DsType.badge.copy(color = DsColor.textHelper),
            maxLines = 1,
        )
        Spacer(Modifier.width(6.dp))
        SearchGlyphIcon(
            SearchGlyph.Chevron,
            DsColor.textHelper,
            14.dp,
            Modifier.rotate(angle),
        )
    }
}

/**
 * The title highlights only the NAME-field ranges of the hit. The second line is built per type by
 * searchSecondaryLine.
 */
@Composable
fun SearchResultRow(
    hit: SearchHit,
    weekLabel: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val doc = hit.doc
    val title = searchHighlighted(doc.title, hit.rangesOf(SearchField.NAME))
    val secondary = searchSecondaryLine(hit, weekLabel)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 72.dp)
            .searchPressable(onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SearchTypeBadge(doc.type, size = 40.dp)
        Spacer(Modifier.width(12.dp))
        // The weighted column takes the width left between the badge and the chevron, so long text
        // wraps to two lines and then ellipsizes instead of pushing the chevron out.
        Column(Modifier.weight(1f)) {
            BasicText(
                text = title,
                style = DsType.rowTitle,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(3.dp))
            BasicText(
                text = secondary,
                style = DsType.rowDesc,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(8.dp))
        SearchGlyphIcon(
            SearchGlyph.Chevron,
            DsColor.textHelper,
            13.dp,
            Modifier.rotate(-90f),
        )
    }
}

/** Clamps the ranges to the text, then sorts them and merges overlapping or adjacent ones. */
fun clampHighlightRanges(
    text: String,
    ranges: List<IntRange>,
): List<IntRange> {
    // Empty text or no ranges yields an empty list, and so does the case where every range falls
    // outside the text.
    if (text.isEmpty() || ranges.isEmpty()) return emptyList()
    val last = text.length
    val clamped = ArrayList<IntRange>(ranges.size)
    for (range in ranges) {
        // Reversed ranges such as 4..3 are empty and are skipped.
        if (range.isEmpty()) continue
        // The start is clamped into 0..length and the end into -1..length-1, so a range lying past
        // the end ends with start above end and is dropped. With length 5: 3..9 becomes 3..4, 7..9
        // becomes 5..4 and is dropped, and -2..1 becomes 0..1.
        val start = range.first.coerceIn(0, last)
        val end = range.last.coerceIn(-1, last - 1)
        if (end >= start) clamped += start..end
    }
    if (clamped.isEmpty()) return emptyList()
    // Sorting by start lets one forward pass merge everything.
    if (clamped.size > 1) clamped.sortBy { it.first }
    val merged = ArrayList<IntRange>(clamped.size)
    for (range in clamped) {
        val previous = merged.lastOrNull()
        // A range merges when it overlaps or directly follows the previous one: 0..1 and 2..4
        // become 0..4. maxOf keeps containment intact, so 0..5 followed by 1..2 stays 0..5.
        if (previous != null && range.first <= previous.last + 1) {
            merged[merged.lastIndex] = previous.first..maxOf(previous.last, range.last)
        } else {
            merged += range
        }
    }
    return merged
}

@Composable
fun searchHighlighted(text: String, ranges: List<IntRange>): AnnotatedString {
    val highlight = DsColor.primary
    // Rebuilt only when the text, the ranges or the highlight color change.
    return remember(text, ranges, highlight) {
        buildHighlighted(text, ranges, highlight)
    }
}

private fun buildHighlighted(text: String, ranges: List<IntRange>, matchColor: Color): AnnotatedString {
    val clamped = clampHighlightRanges(text, ranges)
    // With no usable ranges the plain text is returned without spans.
    if (clamped.isEmpty()) return AnnotatedString(text)
    return buildAnnotatedString {
        append(text)
        // IntRange ends are inclusive while addStyle takes an exclusive end, hence last + 1.
        clamped.forEach { range ->
            addStyle(
                SpanStyle(color = matchColor, fontWeight = DsType.weightBold),
                range.first,
                range.last + 1,
            )
        }
    }
}

@Composable
private fun searchSecondaryLine(hit: SearchHit, weekLabel: String): AnnotatedString {
    val highlight = DsColor.primary
    val secondary = DsColor.textHelper
    return remember(hit, weekLabel, highlight, secondary) {
        val doc = hit.doc
        // Records what has been appended, so that only parts after the first get a separator.
        val used = mutableListOf<String>()

        buildAnnotatedString {
            fun part(text: String, field: SearchField? = null) {
                // Skipping blank parts avoids doubled or leading separators.
                if (text.isBlank()) return
                if (used.isNotEmpty()) withStyle(SpanStyle(color = secondary)) { append(" · ") }
                // Taken after the separator, so the field ranges are offset from where this part's
                // own text begins.
                val start = length
                append(text)
                if (field != null) {
                    // Ranges are clamped against the part's text, not the whole line, so a match
                    // longer than the field cannot spill into the next part.
                    clampHighlightRanges(text, hit.rangesOf(field)).forEach {
                        addStyle(
                            SpanStyle(color = highlight, fontWeight = DsType.weightBold),
                            start + it.first,
                            start + it.last + 1,
                        )
                    }
                }
                used += text
            }

            // The order and choice of fields depend on the type. Only teacher, room and note get
            // highlighting; subtitle and weekLabel are shown plain.
            when (doc.type) {
                SearchDocType.COURSE -> {
                    part(doc.teacher, SearchField.TEACHER)
                    part(doc.room, SearchField.ROOM)
                    part(weekLabel)
                }
                SearchDocType.EVENT -> {
                    part(doc.subtitle)
                    part(doc.room, SearchField.ROOM)
                }
                SearchDocType.EXAM -> {
                    part(doc.subtitle)
                    part(doc.room, SearchField.ROOM)
                    part(doc.teacher, SearchField.TEACHER)
                }
                SearchDocType.ROOM -> {
                    part(doc.subtitle)
                    part(doc.note, SearchField.NOTE)
                }
                SearchDocType.SETTING -> part(doc.subtitle)
            }
            // When every part is blank, the type label fills the line so the row still has a
            // second line of text.
            if (used.isEmpty()) append(doc.type.label)
        }
    }
}
