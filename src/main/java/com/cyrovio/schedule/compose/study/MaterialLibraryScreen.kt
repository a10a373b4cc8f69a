/*
 * Renders the study material library: it wraps the given materials in a MaterialLibrary, then
 * derives search hits, filter chips and summary stats from it and shows them as a stats header, a
 * search field, chip rows and a list of material cards. The caller owns query and filter. Chip
 * taps build a new MaterialFilter with copy and pass it to onFilterChange, so results change only
 * once the caller passes the new values back in. Derived values are remembered per materials,
 * query and filter, so typing or filtering does not rebuild the library. Card actions report the
 * material id upward, and a small form adds a typed tag to the first current hit.
 */
package com.cyrovio.schedule.compose.study

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsElevation
import com.cyrovio.schedule.compose.uikit.DsRadius
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.core.data.study.MaterialFilter
import com.cyrovio.schedule.core.data.study.MaterialKind
import com.cyrovio.schedule.core.data.study.MaterialLibrary
import com.cyrovio.schedule.core.data.study.MaterialReadState
import com.cyrovio.schedule.core.data.study.StudyMaterial

/**
 * Weight 600 is the semibold step of the font weight scale, exposed as a shared top-level value.
 */
val StudySemibold = FontWeight.W600

/**
 * 资料库页：库概览、全文检索框、类型 / 课程 / 状态 / 标签筛选与命中资料列表。
 * 检索与筛选交给 [MaterialLibraryKt] 之外的 [MaterialLibrary]，页面只绑定控件。
 */
@Composable
fun MaterialLibraryScreen(
    state: StudyUiState,
    materials: List<StudyMaterial>,
    filter: MaterialFilter,
    query: String,
    onQueryChange: (String) -> Unit,
    onFilterChange: (MaterialFilter) -> Unit,
    onOpen: (String) -> Unit,
    onToggleFavorite: (String) -> Unit,
    onToggleRead: (String) -> Unit,
    onAddTag: (String, String) -> Unit,
    onRemoveTag: (String, String) -> Unit,
    onBack: () -> Unit,
    onRetry: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Text of the tag form lives only in this composition; remember keeps it across recompositions
    // but not across a configuration change.
    var newTag by remember { mutableStateOf("") }
    // The library is rebuilt only when the materials list changes, so the search and chip blocks
    // below can reuse it.
    val library = remember(materials) { MaterialLibrary(materials) }
    // Keyed on materials rather than library, which is equivalent because the library is derived
    // from materials alone; any change in query or filter reruns the search.
    val hits = remember(materials, query, filter) { library.search(query, filter) }
    // Kind chips use the enum name as key so onSelect can map it back with MaterialKind.valueOf,
    // while the sentinel key "__all__" stands for no kind filter and carries the total count.
    val kindChips = remember(materials) {
        buildList {
            add(StudyChip("__all__", "全部", materials.size))
            library.kinds().forEach { (kind, count) -> add(StudyChip(kind.name, kind.label, count)) }
        }
    }
    val courseChips = remember(materials) {
        buildList {
            add(StudyChip("__all__", "全部课程"))
            // Each course count scans the whole list, so 3 courses over 100 materials cost 300
            // comparisons per rebuild; the course name serves as both key and label.
            library.courses().forEach { course -> add(StudyChip(course, course, count = materials.count { it.courseName == course })) }
        }
    }
    // Stats feed the page subtitle, the header metrics and the counts on the status chips.
    val summary = remember(materials) { library.stats() }

    // The trailing label appears only when at least one material is a favorite; with zero
    // favorites null is passed.
    StudyPage(
        title = "资料库",
        subtitle = "${summary.total} 份 · ${summary.tagCount} 个标签",
        onBack = onBack,
        modifier = modifier,
        trailing = if (summary.favorites > 0) "${summary.favorites} 收藏" else null,
    ) {
        StudyStateGate(
            state = state,
            emptyTitle = "资料库还是空的",
            emptyMessage = "把课件、试卷、笔记放进来，之后就能全文检索了。",
            onRetry = onRetry,
        ) {
            StudyStatHeader(
                title = "资料概况",
                metrics = listOf(
                    StudyMetric("总数", summary.total.toString(), tone = StudyTone.Primary),
                    StudyMetric("收藏", summary.favorites.toString(), tone = StudyTone.Info),
                    StudyMetric("未读", summary.unread.toString(), tone = StudyTone.Warning),
                    StudyMetric("已读比例", (summary.readRatio * 100).toInt().toString(), "%", tone = StudyTone.Success),
                ),
                caption = "按类型与课程组织，标签可以合并",
            )
            StudySectionSpacer()

            StudySearchField(
                value = query,
                onValueChange = onQueryChange,
                placeholder = "全文检索：标题、标签、课程、正文",
            )
            Spacer(Modifier.height(12.dp))
            // Selection is derived from the filter each time, so the chip row reflects the
            // caller's filter rather than its own state.
            StudyChipRow(
                chips = kindChips,
                selectedKey = filter.kind?.name ?: "__all__",
                onSelect = { key ->
                    onFilterChange(filter.copy(kind = if (key == "__all__") null else MaterialKind.valueOf(key)))
                },
            )
            Spacer(Modifier.height(8.dp))
            // A null course in the filter maps to the "全部课程" chip, and picking that chip writes
            // null back.
            StudyChipRow(
                chips = courseChips,
                selectedKey = filter.course ?: "__all__",
                onSelect = { key -> onFilterChange(filter.copy(course = if (key == "__all__") null else key)) },
            )
            Spacer(Modifier.height(8.dp))
            // The single status row gets weight 1f inside this Row so it takes the full width.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                StudyChipRow(
                    chips = listOf(
                        StudyChip("__fav__", "只看收藏", summary.favorites),
                        StudyChip("__unread__", "只看未读", summary.unread),
                    ),
                    selectedKey = when {
                        // If an incoming filter has both favoritesOnly and UNREAD set, the
                        // favorites chip is shown as selected; otherwise "__all__" matches neither
                        // chip in this row.
                        filter.favoritesOnly -> "__fav__"
                        filter.readState == MaterialReadState.UNREAD -> "__unread__"
                        else -> "__all__"
                    },
                    onSelect = { key ->
                        // 两个状态筛选互斥：选中一个会清掉另一个。
                        when (key) {
                            "__fav__" -> onFilterChange(filter.copy(favoritesOnly = !filter.favoritesOnly, readState = null))
                            "__unread__" -> onFilterChange(filter.copy(favoritesOnly = false, readState = if (filter.readState == MaterialReadState.UNREAD) null else MaterialReadState.UNREAD))
                            else -> Unit
                        }
                    },
                    modifier = Modifier.weight(1f),
                )
            }
            // The tag section appears only when some material has a tag; allTags() is read again
            // below to build the chips.
            if (library.allTags().isNotEmpty()) {
                StudySectionSpacer()
                StudySectionHeader("标签", subtitle = "点标签即可筛选")
                Spacer(Modifier.height(8.dp))
                // Only the first element of filter.tags is shown as selected, and picking a tag
                // replaces the set with that single tag, while "__all__" empties it.
                StudyChipRow(
                    chips = listOf(StudyChip("__all__", "全部标签")) + library.allTags().map { StudyChip(it.name, it.name, it.count) },
                    selectedKey = filter.tags.firstOrNull() ?: "__all__",
                    onSelect = { key -> onFilterChange(filter.copy(tags = if (key == "__all__") emptySet() else setOf(key))) },
                )
            }
            StudySectionSpacer()

            // An empty result, whether from the query or the filters, replaces the whole list with
            // the empty-state message.
            if (hits.isEmpty()) {
                StudyEmptyState(
                    title = "没有匹配的资料",
                    message = "换个关键词，或者把类型与课程筛选放宽。",
                )
            } else {
                // The subtitle says "共" for a plain listing and "命中" when a query is active, with
                // the same count in both cases.
                StudySectionHeader(
                    title = "检索结果",
                    subtitle = if (query.isBlank()) "共 ${hits.size} 份" else "命中 ${hits.size} 份",
                )
                Spacer(Modifier.height(10.dp))
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Snippets are shown only while a query is active; each callback closes over
                    // the hit's material id.
                    hits.forEach { hit ->
                        StudyMaterialCard(
                            material = hit.material,
                            snippet = hit.snippet,
                            showingSnippet = query.isNotBlank(),
                            onOpen = { onOpen(hit.material.id) },
                            onToggleFavorite = { onToggleFavorite(hit.material.id) },
                            onToggleRead = { onToggleRead(hit.material.id) },
                            onRemoveTag = { tag -> onRemoveTag(hit.material.id, tag) },
                        )
                    }
                }
            }

            Spacer(Modifier.height(16.dp))
            // The tag form works on the current results, so changing the query or filters changes
            // which material receives the tag.
            StudySectionCard {
                StudySubhead("给资料打标签", subtitle = "选一份资料后生效")
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    StudyInlineField(
                        value = newTag,
                        onValueChange = { newTag = it },
                        placeholder = "标签名",
                        modifier = Modifier.weight(1f),
                    )
                    Spacer(Modifier.width(8.dp))
                    // The button is enabled only with non-blank text and at least one hit; the tag
                    // is trimmed before it is sent.
                    StudyActionButton(
                        text = "添加",
                        onClick = {
                            if (newTag.isNotBlank()) {
                                // 标签加到当前第一条命中资料上。
                                onAddTag(hits.firstOrNull()?.material?.id ?: "", newTag.trim())
                                // The field is cleared right after the callback, so a second tap
                                // cannot resend the same tag.
                                newTag = ""
                            }
                        },
                        enabled = newTag.isNotBlank() && hits.isNotEmpty(),
                    )
                }
                Spacer(Modifier.height(8.dp))
                StudyCaption("标签是全局的：同名标签会合并统计，方便按主题找资料。")
            }
        }
    }
}

/**
 * Draws one result card: icon tile, title, meta line and favorite toggle on top, then an optional
 * snippet and tag row, and a footer with kind, read state, rating and a read toggle; every action
 * goes to the lambdas passed in.
 */
@Composable
private fun StudyMaterialCard(
    material: StudyMaterial,
    snippet: String,
    showingSnippet: Boolean,
    onOpen: () -> Unit,
    onToggleFavorite: () -> Unit,
    onToggleRead: () -> Unit,
    onRemoveTag: (String) -> Unit,
) {
    // One shape value is shared by clip and border so the fill and the outline share the same
    // corners.
    val shape = RoundedCornerShape(DsRadius.card)
    // Modifier order matters: clip comes before background to round the fill, and clickable comes
    // before padding so taps on the padded edge also open the card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(DsColor.glassStrong)
            .border(DsElevation.hairline, DsColor.glassBorder, shape)
            .clickable(onClick = onOpen)
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The tile shows the first character of the kind label; an empty label yields an empty
            // tile text.
            StudyIconTile(material.kind.label.take(1), accent = DsColor.primary)
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                DsText(material.title, DsType.rowTitle.copy(fontSize = 15.sp), maxLines = 2)
                Spacer(Modifier.height(3.dp))
                // Blank parts are dropped before joining, so course "Math", a blank author and
                // size "2 MB" give "Math · 2 MB".
                val meta = listOfNotNull(
                    material.courseName.takeIf { it.isNotBlank() },
                    material.author.takeIf { it.isNotBlank() },
                    material.sizeLabel.takeIf { it.isNotBlank() },
                ).joinToString(" · ")
                // If course, author and size are all blank, the kind label fills the meta line
                // instead.
                DsText(
                    meta.ifBlank { material.kind.label },
                    DsType.badge.copy(color = DsColor.textHelper),
                    maxLines = 1,
                )
            }
            Spacer(Modifier.width(8.dp))
            // 收藏：小圆按钮，点到但不触发卡片打开（事件消费）。
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(RoundedCornerShape(DsRadius.sm))
                    .background(if (material.favorite) DsColor.warningSoft else DsColor.glass)
                    .clickable(onClick = onToggleFavorite),
                contentAlignment = Alignment.Center,
            ) {
                DsText(
                    if (material.favorite) "★" else "☆",
                    DsType.badge.copy(
                        color = if (material.favorite) DsColor.warningText else DsColor.textHelper,
                        fontSize = 15.sp,
                    ),
                    maxLines = 1,
                )
            }
        }
        // Both conditions must hold: a blank snippet shows nothing even during a search.
        if (showingSnippet && snippet.isNotBlank()) {
            Spacer(Modifier.height(9.dp))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(DsRadius.sm))
                    .background(DsColor.glass)
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                DsText(snippet, DsType.helper.copy(color = DsColor.textBody), maxLines = 3)
            }
        }
        // The tag row is skipped for untagged materials, and removal passes back only the tag
        // name; the card callback adds the id.
        if (material.tags.isNotEmpty()) {
            Spacer(Modifier.height(9.dp))
            StudyTagRow(tags = material.tags, onRemove = onRemoveTag)
        }
        Spacer(Modifier.height(9.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            DsBadge(material.kind.label, kind = DsBadgeKind.Info)
            Spacer(Modifier.width(6.dp))
            // Only READ gets the success badge; every other read state uses the neutral badge.
            DsBadge(
                material.readState.label,
                kind = if (material.readState == MaterialReadState.READ) DsBadgeKind.Success else DsBadgeKind.Neutral,
            )
            // Stars are drawn only for a positive rating, so a rating of zero or less shows
            // nothing here.
            if (material.rating > 0) {
                Spacer(Modifier.width(6.dp))
                DsText(
                    "★".repeat(material.rating),
                    DsType.badge.copy(color = DsColor.warningText),
                    maxLines = 1,
                )
            }
            // The weighted spacer pushes the read toggle to the end of the footer row.
            Spacer(Modifier.weight(1f))
            // The label names the opposite state, so a READ material offers "标记未读".
            DsText(
                if (material.readState == MaterialReadState.READ) "标记未读" else "标记已读",
                DsType.badge.copy(color = DsColor.primary),
                modifier = Modifier.clickable(onClick = onToggleRead),
                maxLines = 1,
            )
        }
    }
}

/** 紧凑星级展示（只读），固定 5 颗星，前 rating 颗为实心。 */
@Composable
fun StudyRatingStars(rating: Int, modifier: Modifier = Modifier) {
    // Always five glyphs: rating 3 gives ★★★☆☆, a rating above 5 fills all five, and zero or less
    // leaves all hollow.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier,
    ) {
        repeat(5) { index ->
            DsText(
                if (index < rating) "★" else "☆",
                DsType.badge.copy(
                    color = if (index < rating) DsColor.warningText else DsColor.textPlaceholder,
                    fontSize = 11.sp,
                ),
                maxLines = 1,
            )
        }
    }
}

/** 资料类型语义色：课件主色 / 试卷告警 / 笔记成功 / 视频音频 info，其余中性。 */
fun MaterialKind.tone(): StudyTone = when (this) {
    // Any kind without its own branch falls to Neutral through else.
    MaterialKind.SLIDE -> StudyTone.Primary
    MaterialKind.PAPER -> StudyTone.Warning
    MaterialKind.NOTE -> StudyTone.Success
    MaterialKind.VIDEO, MaterialKind.AUDIO -> StudyTone.Info
    else -> StudyTone.Neutral
}
