/*
 * Renders a favorites list of works, exams and discussion topics that the caller supplies,
 * together with loading and error flags and callbacks for opening, removing and refreshing.
 * XxtFavoritesScreen picks one full-page state (loading, error or empty) when all three lists are
 * empty. Otherwise it emits, in order, a summary card, a row of filter chips and then one section
 * per visible group, where each section is a header followed by its rows or a small empty card.
 * The only state the screen keeps itself is the selected filter group. Each row composable
 * receives one shared `now` value and reports taps back through the callbacks it is given.
 */
package com.cyrovio.schedule.compose.xxt

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsHapticType
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.compose.uikit.dsContinuousShape
import com.cyrovio.schedule.compose.uikit.rememberDsHaptic
import com.cyrovio.schedule.core.data.xxt.XxtExamItem
import com.cyrovio.schedule.core.data.xxt.XxtNoticeItem
import com.cyrovio.schedule.core.data.xxt.XxtWorkItem

/**
 * Apart from the chosen filter, the caller owns all data and actions. Removing an item only
 * invokes the callback, and the row disappears only when the caller passes in lists without that
 * item.
 */
@Composable
fun XxtFavoritesScreen(
    works: List<XxtWorkItem> = emptyList(),
    exams: List<XxtExamItem> = emptyList(),
    topics: List<XxtNoticeItem> = emptyList(),
    loading: Boolean = false,
    error: String? = null,
    onOpenWork: (XxtWorkItem) -> Unit = {},
    onOpenExam: (XxtExamItem) -> Unit = {},
    onOpenTopic: (XxtNoticeItem) -> Unit = {},
    onRemoveWork: (XxtWorkItem) -> Unit = {},
    onRemoveExam: (XxtExamItem) -> Unit = {},
    onRemoveTopic: (XxtNoticeItem) -> Unit = {},
    onRefresh: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // This value is read once per composition and passed to every row, so the status badges and
    // relative times in one pass all use the same timestamp.
    val now = rememberXxtNow()
    // The selected group is saved by name; an unknown name falls back to All.
    var selectedGroup by rememberSaveable { mutableStateOf("All") }
    val group = XxtFavoriteGroup.entries.firstOrNull { it.name == selectedGroup } ?: XxtFavoriteGroup.All
    // With All selected, all three flags are true. Any other group turns on only its own section,
    // so selecting Exam shows just the exam header and the exam rows.
    val showWorks = group == XxtFavoriteGroup.All || group == XxtFavoriteGroup.Work
    val showExams = group == XxtFavoriteGroup.All || group == XxtFavoriteGroup.Exam
    val showTopics = group == XxtFavoriteGroup.All || group == XxtFavoriteGroup.Discussion
    // The total ignores the filter. The summary, the All chip and the footer therefore show the
    // same number even while a single group is selected.
    val total = works.size + exams.size + topics.size
    // Only the case where all three lists are empty leads to the full-page states. If just the
    // selected group is empty, the page keeps its header and shows a small empty card for that
    // group instead.
    val allEmpty = works.isEmpty() && exams.isEmpty() && topics.isEmpty()

    XxtScreenFrame(modifier = modifier) {
        XxtRefreshBox(loading = loading, onRefresh = onRefresh) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    start = 16.dp, top = 10.dp, end = 16.dp, bottom = xxtListBottomPadding()
                ),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The inline error appears only when some data exists. With no data, the full-page
                // error branch below handles it, so the error message is never shown twice.
                if (error != null && !allEmpty) {
                    item(key = "fav-inline-error") {
                        XxtDetailInlineError(message = error, onRetry = onRefresh)
                    }
                }
                when {
                    // The branch order sets priority when there is no data: loading beats error,
                    // and error beats empty. For example, with loading true and an error set, only
                    // the loading item is emitted.
                    loading && allEmpty -> item(key = "fav-loading") { XxtDetailLoading() }
                    error != null && allEmpty -> item(key = "fav-error") {
                        XxtDetailError(message = error, onRetry = onRefresh)
                    }
                    allEmpty -> item(key = "fav-empty") {
                        XxtDetailEmpty(
                            glyph = XxtGlyph.Book,
                            title = "收藏夹是空的",
                            body = "在作业、考试或讨论详情里点收藏，内容就会汇总到这里。",
                            actionText = "刷新",
                            onAction = onRefresh
                        )
                    }
                    else -> {
                        // The summary card shows all groups at once, whatever chip is selected.
                        item(key = "fav-summary") {
                            XxtFavoriteSummary(
                                total = total,
                                works = works.size,
                                exams = exams.size,
                                topics = topics.size
                            )
                        }
                        // The chips sit in a horizontally scrolling row, so labels that are too
                        // wide for the screen scroll instead of wrapping.
                        item(key = "fav-filter") {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .horizontalScroll(rememberScrollState()),
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // This `when` is used as a value and has no else branch, so it
                                // must cover every entry. Adding a group entry will not compile
                                // until it gets a count branch here.
                                XxtFavoriteGroup.entries.forEach { option ->
                                    val count = when (option) {
                                        XxtFavoriteGroup.All -> total
                                        XxtFavoriteGroup.Work -> works.size
                                        XxtFavoriteGroup.Exam -> exams.size
                                        XxtFavoriteGroup.Discussion -> topics.size
                                    }
                                    // A tap stores the entry's name, which is the same string that
                                    // the saved-state lookup above turns back into an entry.
                                    XxtFilterChip(
                                        text = "${option.label} $count",
                                        selected = option == group,
                                        onClick = { selectedGroup = option.name }
                                    )
                                }
                            }
                        }
                        // The sections always appear in the order works, exams, topics, and the
                        // filter can only hide them, never reorder them.
                        if (showWorks) {
                            item(key = "fav-work-header") {
                                XxtFavoriteGroupHeader(
                                    title = "作业",
                                    count = works.size
                                )
                            }
                            // An empty group still keeps its header, which shows the count 0, so a
                            // selected empty filter never produces a blank page.
                            if (works.isEmpty()) {
                                item(key = "fav-work-empty") { XxtFavoriteGroupEmpty("暂无收藏的作业") }
                            } else {
                                // Each key combines the position and the id, so keys stay unique
                                // in the LazyColumn even when two works share an id. For example,
                                // the second work with id 7 gets the key fav-work-1-7.
                                itemsIndexed(works, key = { i, w -> "fav-work-$i-${w.id}" }) { _, it ->
                                    XxtFavoriteWorkRow(it, now, { onOpenWork(it) }, { onRemoveWork(it) })
                                }
                            }
                        }
                        if (showExams) {
                            item(key = "fav-exam-header") {
                                XxtFavoriteGroupHeader(
                                    title = "考试",
                                    count = exams.size
                                )
                            }
                            if (exams.isEmpty()) {
                                item(key = "fav-exam-empty") { XxtFavoriteGroupEmpty("暂无收藏的考试") }
                            } else {
                                // The exam key uses its own prefix, so it cannot match a work or
                                // topic key even when the index and id are the same.
                                itemsIndexed(exams, key = { i, e -> "fav-exam-$i-${e.id}" }) { _, it ->
                                    XxtFavoriteExamRow(it, now, { onOpenExam(it) }, { onRemoveExam(it) })
                                }
                            }
                        }
                        if (showTopics) {
                            item(key = "fav-topic-header") {
                                XxtFavoriteGroupHeader(
                                    title = "讨论",
                                    count = topics.size
                                )
                            }
                            if (topics.isEmpty()) {
                                item(key = "fav-topic-empty") { XxtFavoriteGroupEmpty("暂无收藏的讨论") }
                            } else {
                                itemsIndexed(topics, key = { i, t -> "fav-topic-$i-${t.id}" }) { _, it ->
                                    XxtFavoriteTopicRow(it, now, { onOpenTopic(it) }, { onRemoveTopic(it) })
                                }
                            }
                        }
                        // The footer also counts every favorite, not only the rows that are
                        // visible under the current filter.
                        item(key = "fav-footer") {
                            DsText(
                                "共 $total 条收藏 · 撤销收藏后内容会立即从列表移除。",
                                modifier = Modifier.padding(start = 4.dp, top = 4.dp, bottom = 4.dp),
                                style = DsType.helper
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * This card shows the grand total in large text and breaks it down by group in one line below.
 */
@Composable
private fun XxtFavoriteSummary(total: Int, works: Int, exams: Int, topics: Int) {
    XxtCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(dsContinuousShape(14.dp))
                    .background(DsColor.warningSoft),
                contentAlignment = Alignment.Center
            ) {
                XxtDetailGlyphIcon(
                    glyph = XxtDetailGlyph.Star,
                    color = DsColor.warningText,
                    size = 22.dp
                )
            }
            Spacer(Modifier.width(12.dp))
            // The weighted column takes the width left over, which pushes the total badge to the
            // row's end edge.
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.Bottom) {
                    DsText(
                        total.toString(),
                        style = DsType.pageTitle.copy(color = DsColor.warningText)
                    )
                    Spacer(Modifier.width(4.dp))
                    DsText(
                        "条收藏",
                        modifier = Modifier.padding(bottom = 4.dp),
                        style = DsType.helper.copy(color = DsColor.textBody)
                    )
                }
                Spacer(Modifier.height(2.dp))
                DsText(
                    "作业 $works · 考试 $exams · 讨论 $topics",
                    maxLines = 1,
                    style = DsType.helper
                )
            }
            // The badge repeats the total shown as the large number to its left.
            DsBadge(text = "$total 条", kind = DsBadgeKind.Warning)
        }
    }
}

/**
 * This header row shows a group title with its item count, for example a title followed by "3 条"
 * when the group holds three items.
 */
@Composable
private fun XxtFavoriteGroupHeader(title: String, count: Int) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 4.dp, top = 6.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        DsText(
            title,
            style = DsType.body.copy(
                color = DsColor.textTitle,
                fontWeight = DsType.weightBold
            )
        )
        Spacer(Modifier.width(8.dp))
        DsText("$count 条", style = DsType.helper)
        Spacer(Modifier.weight(1f))
    }
}

/**
 * The card is internal, so code outside this file can reuse the same empty placeholder.
 */
@Composable
internal fun XxtFavoriteGroupEmpty(text: String) {
    XxtCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            XxtGlyphIcon(XxtGlyph.Book, DsColor.textHelper, size = 18.dp)
            Spacer(Modifier.width(10.dp))
            DsText(text, style = DsType.helper)
        }
    }
}

/**
 * This is a small square trash button shared by all three row types. It only reports the tap and
 * never removes anything itself.
 */
@Composable
private fun XxtFavoriteRemoveButton(onRemove: () -> Unit) {
    val haptic = rememberDsHaptic()
    Box(
        modifier = Modifier
            .size(32.dp)
            .clip(dsContinuousShape(11.dp))
            .background(DsColor.errorSoft)
            .clickable {
                // The haptic feedback runs before the callback, so the tap is felt even if the
                // callback then changes the list.
                haptic(DsHapticType.VirtualKey)
                onRemove()
            },
        contentAlignment = Alignment.Center
    ) {
        XxtDetailGlyphIcon(
            glyph = XxtDetailGlyph.Trash,
            color = DsColor.errorText,
            size = 16.dp
        )
    }
}

/**
 * One card for a favorited work. Tapping the card opens the work, and the trailing button removes
 * it.
 */
@Composable
private fun XxtFavoriteWorkRow(
    item: XxtWorkItem,
    now: Long,
    onOpen: () -> Unit,
    onRemove: () -> Unit
) {
    // The status is worked out from `now`, not only from stored fields. Its tone colors the icon
    // and, at 13% alpha, the square behind the icon.
    val status = item.effectiveStatus(now)
    val tone = xxtWorkTone(status)
    XxtCard(onClick = onOpen) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(dsContinuousShape(12.dp))
                    .background(tone.copy(alpha = 0.13f)),
                contentAlignment = Alignment.Center
            ) {
                XxtGlyphIcon(XxtGlyph.Works, tone, size = 19.dp)
            }
            Spacer(Modifier.width(11.dp))
            Column(modifier = Modifier.weight(1f)) {
                DsText(
                    item.title.ifBlank { "未命名作业" },
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = DsType.body.copy(
                        color = DsColor.textTitle,
                        fontWeight = DsType.weightSemi
                    )
                )
                Spacer(Modifier.height(3.dp))
                // A blank course name becomes null through takeIf, and listOfNotNull drops any
                // null part. With a course "Math" and no deadline, the line reads "Math". With
                // neither, the joined string is empty and the fallback text is shown.
                DsText(
                    listOfNotNull(
                        item.courseName.takeIf { it.isNotBlank() },
                        XxtUiFormat.deadline(item.deadlineAtMillis)
                    ).joinToString(" · ").ifBlank { "课程未知" },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = DsType.helper
                )
            }
            Spacer(Modifier.width(8.dp))
            // The badge kind comes from the same status as the tone, so the badge color and the
            // icon color stay in step.
            XxtDetailStatusBadge(text = status.label, kind = xxtWorkBadgeKind(status))
            Spacer(Modifier.width(8.dp))
            XxtFavoriteRemoveButton(onRemove = onRemove)
        }
    }
}

/**
 * This row mirrors the work row, but for an exam.
 */
@Composable
private fun XxtFavoriteExamRow(
    item: XxtExamItem,
    now: Long,
    onOpen: () -> Unit,
    onRemove: () -> Unit
) {
    // The exam status uses its own rule based on `now`, and the icon tint and badge kind both
    // follow from it.
    val status = item.effectiveExamStatus(now)
    val tone = xxtExamTone(status)
    XxtCard(onClick = onOpen) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(dsContinuousShape(12.dp))
                    .background(tone.copy(alpha = 0.13f)),
                contentAlignment = Alignment.Center
            ) {
                XxtGlyphIcon(XxtGlyph.Exams, tone, size = 19.dp)
            }
            Spacer(Modifier.width(11.dp))
            Column(modifier = Modifier.weight(1f)) {
                DsText(
                    item.title.ifBlank { "未命名考试" },
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = DsType.body.copy(
                        color = DsColor.textTitle,
                        fontWeight = DsType.weightSemi
                    )
                )
                Spacer(Modifier.height(3.dp))
                // When both parts are missing here, the fallback text is a time-pending notice
                // rather than an unknown-course notice.
                DsText(
                    listOfNotNull(
                        item.courseName.takeIf { it.isNotBlank() },
                        item.xxtExamRange()
                    ).joinToString(" · ").ifBlank { "时间待定" },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = DsType.helper
                )
            }
            Spacer(Modifier.width(8.dp))
            XxtDetailStatusBadge(text = status.label, kind = xxtExamBadgeKind(status))
            Spacer(Modifier.width(8.dp))
            XxtFavoriteRemoveButton(onRemove = onRemove)
        }
    }
}

/**
 * Topics have no status. The accent stays fixed at the primary color, and `now` is used only for
 * the relative time.
 */
@Composable
private fun XxtFavoriteTopicRow(
    item: XxtNoticeItem,
    now: Long,
    onOpen: () -> Unit,
    onRemove: () -> Unit
) {
    XxtCard(onClick = onOpen) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(dsContinuousShape(12.dp))
                    .background(DsColor.primarySoft),
                contentAlignment = Alignment.Center
            ) {
                XxtDetailGlyphIcon(
                    glyph = XxtDetailGlyph.Chat,
                    color = DsColor.primary,
                    size = 19.dp
                )
            }
            Spacer(Modifier.width(11.dp))
            Column(modifier = Modifier.weight(1f)) {
                DsText(
                    item.title.ifBlank { "(无标题主题)" },
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = DsType.body.copy(
                        color = DsColor.textTitle,
                        fontWeight = DsType.weightSemi
                    )
                )
                Spacer(Modifier.height(3.dp))
                // Unlike works and exams, a topic's course name is nullable, so `?.` maps both
                // null and blank to null before they are joined.
                DsText(
                    listOfNotNull(
                        item.courseName?.takeIf { it.isNotBlank() },
                        XxtUiFormat.relative(item.createdAtMillis, now)
                    ).joinToString(" · ").ifBlank { "时间未知" },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = DsType.helper
                )
            }
            Spacer(Modifier.width(8.dp))
            // The unread badge and its trailing spacer are added together, so the gap before the
            // remove button stays 8dp whether or not the badge is shown.
            if (!item.read) {
                XxtDetailStatusBadge(
                    text = "未读",
                    kind = DsBadgeKind.Primary,
                    glyph = XxtDetailGlyph.Star
                )
                Spacer(Modifier.width(8.dp))
            }
            XxtFavoriteRemoveButton(onRemove = onRemove)
        }
    }
}
