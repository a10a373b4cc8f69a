/*
 * Renders the search panel's helper UI: a grid of suggestions merged from recent and popular
 * queries, a horizontally scrolling row of filter-prefix chips, and the chip used by both.
 * SearchSuggestions passes its two lists to buildSuggestions, which trims them, drops blank and
 * case-insensitive duplicate entries, keeps recent entries first and caps the result at four. The
 * grid then lays these out two per row. SearchFilterChips marks a chip active when the query
 * already contains one of its aliases. Picking and inserting are left to caller callbacks; the
 * default clear action calls SearchRecentQueries.clear().
 */
package com.cyrovio.schedule.compose.search

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsElevation
import com.cyrovio.schedule.compose.uikit.DsRadius
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.compose.uikit.dsContinuousShape

/**
 * Each spec pairs a display label with the prefix inserted on click and the aliases that count as
 * already present. The prefix is also an alias, so an inserted prefix lights up its own chip.
 */
private val FilterSpecs = listOf(
    SearchFilterSpec("教师", "teacher:", listOf("teacher:", "老师:", "教师:")),
    SearchFilterSpec("教室", "room:", listOf("room:", "教室:")),
    SearchFilterSpec("周次", "week:", listOf("week:", "周:", "周次:")),
    SearchFilterSpec("类型", "type:", listOf("type:", "类型:")),
)

/** 搜索建议：最近搜索 + 热门课程，去重后最多 4 个。 */
@Composable
fun SearchSuggestions(
    recent: List<String>,
    popular: List<String>,
    onPick: (String) -> Unit,
    modifier: Modifier = Modifier,
    onClearRecent: () -> Unit = { SearchRecentQueries.clear() },
) {
    // The copies are snapshots, so a caller list changed in place still compares unequal to the
    // remembered key and triggers a rebuild.
    val recentList = recent.toList()
    val popularList = popular.toList()
    val suggestions = remember(recentList, popularList) {
        buildSuggestions(recentList, popularList)
    }
    // With no suggestions left, nothing is drawn, including the header and the clear action.
    if (suggestions.isEmpty()) return
    Column(modifier = modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            BasicText("搜索建议", Modifier.padding(start = 4.dp), DsType.sectionHeader)
            Spacer(Modifier.weight(1f))
            // The clear action depends on the raw recent list, so it shows even when every recent
            // entry was blank and dropped.
            if (recentList.isNotEmpty()) {
                BasicText(
                    "清除最近",
                    Modifier.clip(dsContinuousShape(DsRadius.pill))
                        .searchPressable(onClearRecent)
                        .semantics { contentDescription = "清除最近搜索记录" }
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    DsType.badge.copy(color = DsColor.primary),
                    maxLines = 1,
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        val helper = if (recentList.isEmpty()) "热门课程" else "最近搜索与热门课程"
        BasicText(
            helper,
            Modifier.padding(start = 4.dp),
            DsType.badge.copy(color = DsColor.textHelper),
            maxLines = 1,
        )
        Spacer(Modifier.height(10.dp))
        // Example: three suggestions chunk into [a, b] and [c], and every row after the first gets
        // an 8dp gap above it.
        suggestions.chunked(2).forEachIndexed { index, rowItems ->
            if (index > 0) Spacer(Modifier.height(8.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                rowItems.forEach { suggestion ->
                    SearchChip(
                        suggestion.text,
                        { onPick(suggestion.text) },
                        Modifier.weight(1f),
                        leading = if (suggestion.recent) SearchGlyph.Clock else SearchGlyph.Spark,
                        description = if (suggestion.recent) {
                            "最近搜索：${suggestion.text}"
                        } else {
                            "热门课程：${suggestion.text}"
                        },
                    )
                }
                // A lone chip in the last row is paired with an equal-weight spacer, so it keeps
                // half the width instead of stretching across.
                if (rowItems.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

/** 按顺序合并，忽略大小写去重，最近搜索优先。 */
private fun buildSuggestions(
    recent: List<String>,
    popular: List<String>,
): List<SearchSuggestion> {
    // Insertion order is kept. The key is the trimmed text, and the value records whether it came
    // from recent.
    val ordered = LinkedHashMap<String, Boolean>()
    fun put(value: String, isRecent: Boolean) {
        val normalized = value.trim()
        if (normalized.isEmpty()) return
        // Map keys are case-sensitive, so this linear scan does the ignore-case check. The first
        // spelling seen wins: recent "Math" blocks popular "math" and keeps the clock icon.
        if (ordered.keys.any { it.equals(normalized, ignoreCase = true) }) return
        ordered[normalized] = isRecent
    }
    recent.forEach { put(it, isRecent = true) }
    popular.forEach { put(it, isRecent = false) }
    // The cap is applied after merging, so five recent entries push out every popular one.
    return ordered.entries.take(4).map { SearchSuggestion(it.key, it.value) }
}

/** 结构化搜索过滤指令 chip 行。 */
@Composable
fun SearchFilterChips(
    query: String,
    onInsert: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Active is a case-insensitive substring match anywhere in the query, so "Teacher:"
        // mid-query also lights the teacher chip.
        FilterSpecs.forEach { spec ->
            val active = spec.aliases.any { query.contains(it, ignoreCase = true) }
            SearchChip(
                label = spec.label,
                onClick = { onInsert(spec.prefix) },
                active = active,
                compact = true,
                description = "插入 ${spec.prefix} 筛选",
            )
        }
    }
}

/** 通用 chip，可带前置图标、激活态与紧凑尺寸。 */
@Composable
fun SearchChip(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    leading: SearchGlyph? = null,
    active: Boolean = false,
    compact: Boolean = false,
    description: String? = null,
) {
    // Active chips switch text, background, border and icon tint to the primary palette.
    val primary = if (active) DsColor.primary else DsColor.textBody
    val bg = if (active) DsColor.primarySoft else DsColor.glassStrong
    val border = if (active) DsColor.primary.copy(alpha = 0.55f) else DsColor.lineSoft
    val shape = dsContinuousShape(if (compact) DsRadius.xs else DsRadius.sm)
    // No semantics modifier is added when description is null.
    val semantic = if (description != null) {
        Modifier.semantics { contentDescription = description }
    } else {
        Modifier
    }
    // Clipping comes before background and press handling, which keeps the fill and press area
    // inside the shape. Padding comes last, so it only insets the content. Compact mode shrinks
    // the height from 42 to 32dp.
    Row(
        modifier
            .height(if (compact) 32.dp else 42.dp)
            .clip(shape)
            .background(bg)
            .border(DsElevation.hairline, border, shape)
            .searchPressable(onClick).then(semantic).padding(horizontal = if (compact) 11.dp else 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 6dp gap only follows an icon, so filter chips without a glyph start directly with
        // their label.
        if (leading != null) {
            SearchGlyphIcon(
                leading,
                if (active) DsColor.primary else DsColor.textHelper,
                if (compact) 12.dp else 14.dp,
            )
            Spacer(Modifier.width(6.dp))
        }
        BasicText(
            label,
            style = DsType.rowDesc.copy(color = primary, fontWeight = DsType.weightSemi),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
