/*
 * Renders the course-note reader: a stats header, a search field, course filter chips, the list of
 * matching note cards and, for the selected note, its outline, expanded section bodies, tags,
 * linked materials and an info hint. All data comes in through parameters. The only local state is
 * the course filter; search results, stats and chips are derived from a NoteEditor built over the
 * notes and cached with remember keys. Every user action leaves through a callback, so the caller
 * must pass updated notes, query and selection back in before anything on screen changes.
 * StudyNoteCard draws one list entry, and two top-level helpers expose a note's word count and
 * reading time.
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

import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsElevation
import com.cyrovio.schedule.compose.uikit.DsRadius
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.core.data.study.NoteEditor
import com.cyrovio.schedule.core.data.study.StudyMaterial
import com.cyrovio.schedule.core.data.study.StudyNote
import com.cyrovio.schedule.core.data.study.StudyText
import com.cyrovio.schedule.core.data.study.StudyTime

/** 课程笔记 —— 大纲、折叠小节与标签。 */
@Composable
fun NoteReaderScreen(
    state: StudyUiState,
    notes: List<StudyNote>,
    selectedNoteId: String?,
    query: String,
    linkedMaterials: List<StudyMaterial> = emptyList(),
    onQueryChange: (String) -> Unit,
    onSelectNote: (String) -> Unit,
    onSelectSection: (String) -> Unit,
    onToggleSection: (noteId: String, sectionId: String) -> Unit,
    onToggleFavorite: (String) -> Unit,
    onOpenMaterial: (String) -> Unit,
    onExport: (noteId: String) -> Unit,
    onBack: () -> Unit,
    onRetry: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Null means no course filter. The chip row maps this to and from the "__all__" sentinel id.
    // Being a remembered local, it resets whenever the screen leaves composition.
    var courseFilter by remember { mutableStateOf<String?>(null) }
    // The editor is rebuilt only when the notes list changes by equality. The search, stats and
    // course lists below all read from this same instance.
    val editor = remember(notes) { NoteEditor(notes) }
    // Search reruns when the notes, the query or the course filter change. It is keyed on notes
    // rather than on editor, which stays consistent because editor is itself keyed on notes.
    val results = remember(notes, query, courseFilter) {
        editor.search(query, courseFilter)
    }
    // The current note is looked up in the full notes list, not in the search results. A selected
    // note therefore stays open even when the query or filter hides its card. It is null when
    // selectedNoteId is null or matches no note, and then the detail area is skipped.
    val current = remember(selectedNoteId, notes) {
        notes.firstOrNull { it.id == selectedNoteId }
    }
    val stats = remember(notes) { editor.stats() }
    // The first chip is the "全部课程" sentinel. Each course string serves as both chip id and label,
    // with a count of notes whose courseName equals it. For example, a course held by two notes
    // shows count 2.
    val courses = remember(notes) {
        listOf(StudyChip("__all__", "全部课程")) +
            editor.courses()
                .map { StudyChip(it, it, notes.count { n -> n.courseName == it }) }
    }

    // The badge appears only when at least one note is favorited. Otherwise it is null, and the
    // subtitle shows total notes and words.
    StudyPage(
        title = "课程笔记",
        subtitle = "${stats.notes} 篇 · ${stats.words} 字",
        onBack = onBack,
        modifier = modifier,
        badge = if (stats.favorites > 0) "${stats.favorites} 收藏" else null,
    ) {
        // Everything below is passed as the content of StudyStateGate, which receives the UI
        // state, the empty-state texts and the optional retry callback.
        StudyStateGate(
            state = state,
            emptyTitle = "还没有笔记",
            emptyMessage = "把课堂笔记整理成大纲式的结构，之后复习会快很多。",
            onRetry = onRetry,
        ) {
            Column {
                // The footnote truncates the average with toInt(). An average of 2.7 sections is
                // shown as 2.
                StudyStatHeader(
                    title = "笔记概况",
                    metrics = listOf(
                        StudyMetric("篇数", stats.notes.toString(), tone = StudyTone.Primary),
                        StudyMetric("小节", stats.sections.toString(), tone = StudyTone.Neutral),
                        StudyMetric("字数", stats.words.toString(), tone = StudyTone.Info),
                        StudyMetric(
                            "阅读约", stats.readingMinutes.toString(), "分钟", tone = StudyTone.Success,
                        ),
                    ),
                    footnote = "平均每篇 ${stats.averageSections.toInt()} 个小节",
                )

                StudySectionSpacer()
                StudySearchField(
                    value = query,
                    onValueChange = onQueryChange,
                    placeholder = "搜索笔记标题、大纲与正文",
                )

                Spacer(Modifier.height(12.dp))
                // When courseFilter is null, the "__all__" chip is shown as selected. Choosing
                // "__all__" sets the filter back to null, and any other chip id becomes the course
                // filter.
                StudyChipRow(
                    chips = courses,
                    selectedId = courseFilter ?: "__all__",
                    onSelect = { courseFilter = if (it == "__all__") null else it },
                )

                StudySectionSpacer()
                // An empty result set, whether from the query or the course filter, replaces the
                // list with an empty state. Its message suggests changing the keyword or clearing
                // the filter.
                if (results.isEmpty()) {
                    StudyEmptyState(
                        title = "没有匹配的笔记",
                        message = "换个关键词，或者取消课程筛选。",
                    )
                } else {
                    // The count label reads "共" with a blank query and "命中" while searching. For
                    // example, 3 results for a typed query show "命中 3 篇".
                    StudySectionHeader(
                        "笔记",
                        "${if (query.isBlank()) "共 " else "命中 "}${results.size} 篇",
                    )
                    Spacer(Modifier.height(10.dp))
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Each hit supplies its note and snippet. Snippets are only displayed
                        // while the query is non-blank, and selection is marked by comparing ids
                        // with selectedNoteId.
                        results.forEach { hit ->
                            StudyNoteCard(
                                note = hit.note,
                                snippet = hit.snippet,
                                showingSnippet = query.isNotBlank(),
                                selected = hit.note.id == selectedNoteId,
                                onSelect = { onSelectNote(hit.note.id) },
                                onToggleFavorite = { onToggleFavorite(hit.note.id) },
                            )
                        }
                    }
                }

                if (current != null) {
                    StudySectionSpacer()
                    // A blank course name becomes null and is dropped by listOfNotNull, leaving
                    // only the update time. Otherwise the subtitle reads "course · 更新于 …".
                    StudySectionHeader(
                        title = current.title,
                        subtitle = listOfNotNull(
                            current.courseName.ifBlank { null },
                            "更新于 ${StudyTime.formatDateTime(current.updatedAt)}",
                        ).joinToString(" · "),
                    )
                    Spacer(Modifier.height(10.dp))
                    StudySectionCard {
                        StudySubhead("大纲", "${current.sections.size} 节")
                        Spacer(Modifier.height(6.dp))
                        if (current.sections.isEmpty()) {
                            StudyCaption("这篇笔记还没有小节，可以先从大纲开始整理。")
                        } else {
                            // Tapping an outline row calls onSelectSection, not onToggleSection.
                            // The small box only reflects the collapsed flag and has no click
                            // handler of its own. The clip comes before clickable, so the press
                            // feedback follows the rounded shape.
                            current.sections.forEach { section ->
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clip(RoundedCornerShape(DsRadius.sm))
                                        .clickable { onSelectSection(section.id) }
                                        .padding(horizontal = 2.dp, vertical = 8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // The box shows "＋" on a pressed background for a collapsed
                                    // section and "－" on a soft primary background for an open
                                    // one.
                                    Box(
                                        modifier = Modifier
                                            .size(18.dp)
                                            .clip(RoundedCornerShape(5.dp))
                                            .background(
                                                if (section.collapsed) DsColor.bgPress
                                                else DsColor.primarySoft,
                                            ),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        DsText(
                                            if (section.collapsed) "＋" else "－",
                                            DsType.badge.copy(
                                                color = DsColor.primary,
                                                fontSize = 10.sp,
                                            ),
                                            maxLines = 1,
                                        )
                                    }
                                    Spacer(Modifier.width(9.dp))
                                    // The heading takes the remaining width through weight(1f) and
                                    // is cut to one line, so the word count always stays at the
                                    // row's end.
                                    DsText(
                                        section.heading,
                                        DsType.body.copy(
                                            fontSize = 14.sp,
                                            fontWeight = FontWeight.W600,
                                        ),
                                        maxLines = 1,
                                        modifier = Modifier.weight(1f),
                                    )
                                    Spacer(Modifier.width(6.dp))
                                    DsText(
                                        "${section.wordCount} 字",
                                        DsType.badge.copy(color = DsColor.textPlaceholder),
                                        maxLines = 1,
                                    )
                                }
                            }
                        }
                        Spacer(Modifier.height(10.dp))
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Each open section gets its own onToggleSection call. With 3 sections
                            // of which 1 is already collapsed, one tap makes 2 calls. The button
                            // is disabled when the note has no sections.
                            StudyActionButton(
                                text = "全部折叠",
                                onClick = {
                                    // Only toggle open sections so already collapsed ones stay collapsed.
                                    current.sections.filter { !it.collapsed }.forEach {
                                        onToggleSection(current.id, it.id)
                                    }
                                },
                                enabled = current.sections.isNotEmpty(),
                            )
                            // Export only passes the note id. Building the text is left to the
                            // caller.
                            StudyActionButton(
                                text = "导出文本",
                                onClick = { onExport(current.id) },
                            )
                        }
                    }

                    // The body card appears only while at least one section is open. Collapsed
                    // sections contribute nothing here, and the card is hidden once every section
                    // is collapsed.
                    if (current.sections.any { !it.collapsed }) {
                        Spacer(Modifier.height(12.dp))
                        StudySectionCard {
                            val expanded = current.sections.filter { !it.collapsed }
                            // Spacing and a divider go before every entry except the first, so
                            // dividers sit only between sections. Each body is capped at 20 lines.
                            expanded.forEachIndexed { index, section ->
                                if (index > 0) {
                                    Spacer(Modifier.height(12.dp))
                                    StudyThinDivider()
                                    Spacer(Modifier.height(12.dp))
                                }
                                DsText(
                                    section.heading,
                                    DsType.rowTitle.copy(fontSize = 15.sp),
                                    maxLines = 1,
                                )
                                Spacer(Modifier.height(6.dp))
                                DsText(
                                    section.body,
                                    DsType.body,
                                    maxLines = 20,
                                )
                            }
                        }
                    }

                    // The tags card is omitted entirely for a note with no tags.
                    if (current.tags.isNotEmpty()) {
                        Spacer(Modifier.height(12.dp))
                        StudySectionCard {
                            StudySubhead("标签")
                            Spacer(Modifier.height(8.dp))
                            StudyTagRow(current.tags)
                        }
                    }

                    // Linked materials come straight from the caller. This screen does not check
                    // them against the current note. A divider precedes every row but the first,
                    // and each row shows the material kind's label as meta text.
                    if (linkedMaterials.isNotEmpty()) {
                        Spacer(Modifier.height(12.dp))
                        StudySectionCard {
                            StudySubhead("关联资料", "${linkedMaterials.size} 份")
                            Spacer(Modifier.height(6.dp))
                            linkedMaterials.forEachIndexed { index, material ->
                                if (index > 0) StudyThinDivider()
                                StudyListRow(
                                    title = material.title,
                                    meta = material.kind.label,
                                    onClick = { onOpenMaterial(material.id) },
                                )
                            }
                        }
                    }

                    Spacer(Modifier.height(12.dp))
                    // The screen keeps no collapse state of its own. The collapsed flags it draws
                    // all come from the note data passed in.
                    StudyAlertRow(
                        level = StudyAlertLevel.Info,
                        title = "小节折叠状态会跟着笔记一起保存",
                        message = "下次打开还是折着的，复习时按需展开就行。",
                    )
                }
            }
        }
    }
}

/**
 * Draws one result card: title, a meta line, a favorite toggle, an optional search snippet and
 * tags. The whole card selects the note, while the star box toggles the favorite.
 */
@Composable
private fun StudyNoteCard(
    note: StudyNote,
    snippet: String,
    showingSnippet: Boolean,
    selected: Boolean,
    onSelect: () -> Unit,
    onToggleFavorite: () -> Unit,
) {
    // The same rounded shape is used for clipping and for the border, so the background and
    // outline share their corners.
    val shape = RoundedCornerShape(DsRadius.card)
    // Selection changes both the fill and the border: soft primary with a half-alpha primary
    // border, against a glass fill with a glass border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (selected) DsColor.primarySoft else DsColor.glassStrong)
            .border(
                DsElevation.hairline,
                if (selected) DsColor.primary.copy(alpha = 0.5f) else DsColor.glassBorder,
                shape,
            )
            .clickable { onSelect() }
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                DsText(
                    note.title,
                    DsType.rowTitle.copy(fontSize = 15.sp),
                    maxLines = 2,
                )
                Spacer(Modifier.height(3.dp))
                // The meta line drops a blank course name. A note in course "线代" with 4 sections
                // and 1200 words reads "线代 · 4 节 · 1200 字".
                DsText(
                    listOfNotNull(
                        note.courseName.ifBlank { null },
                        "${note.sections.size} 节",
                        "${note.wordCount} 字",
                    ).joinToString(" · "),
                    DsType.badge.copy(color = DsColor.textHelper),
                    maxLines = 1,
                )
            }
            Spacer(Modifier.width(8.dp))
            // The star box has its own clickable inside the card's clickable, so taps on it go to
            // onToggleFavorite. Its fill and glyph both follow note.favorite.
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(RoundedCornerShape(DsRadius.sm))
                    .background(if (note.favorite) DsColor.warningSoft else DsColor.glass)
                    .clickable { onToggleFavorite() },
                contentAlignment = Alignment.Center,
            ) {
                DsText(
                    if (note.favorite) "★" else "☆",
                    DsType.badge.copy(
                        color = if (note.favorite) DsColor.warningText else DsColor.textHelper,
                        fontSize = 15.sp,
                    ),
                    maxLines = 1,
                )
            }
        }
        // A snippet shows only while a search is active and the snippet has visible text, limited
        // to 3 lines.
        if (showingSnippet && snippet.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            DsText(
                snippet,
                DsType.helper.copy(color = DsColor.textBody),
                maxLines = 3,
            )
        }
        if (note.tags.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            StudyTagRow(note.tags)
        }
    }
}

/**
 * Returns the note's stored wordCount unchanged, the same figure shown on the card and in the
 * outline.
 */
fun noteWordCount(note: StudyNote): Int =
    note.wordCount

/**
 * Reading time is recomputed from the note's full text on every call through
 * StudyText.readingMinutes, rather than read from a stored field.
 */
fun noteReadingMinutes(note: StudyNote): Int =
    StudyText.readingMinutes(note.fullText())
