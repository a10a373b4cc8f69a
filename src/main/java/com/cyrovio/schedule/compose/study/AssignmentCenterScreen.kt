/*
 * Shows the assignment center: completion metrics at the top, then a keyword search, status and
 * course chip rows, a sort bar, the filtered assignment rows and, while anything is selected, a
 * batch action bar. Sort, filter and selection come in as parameters and change only through the
 * callbacks, so the caller holds them; only the typed keyword lives here. An AssignmentTracker
 * built from the assignments and `now` supplies the counts and the visible list. A status chip,
 * course chip or sort tap reports a new value upward, and the screen shows it once the caller
 * passes it back.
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsElevation
import com.cyrovio.schedule.compose.uikit.DsRadius
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.core.data.study.AssignmentFilter
import com.cyrovio.schedule.core.data.study.AssignmentSort
import com.cyrovio.schedule.core.data.study.AssignmentStatus
import com.cyrovio.schedule.core.data.study.AssignmentTracker
import com.cyrovio.schedule.core.data.study.StudyAssignment
import com.cyrovio.schedule.core.data.study.StudyTime

import java.time.LocalDateTime

/**
 * 作业任务中心：按状态、课程与关键词筛选，按截止时间等排序，
 * 展示完成情况指标，状态与完成度均可见，并支持多选批量操作。
 */
@Composable
public fun AssignmentCenterScreen(
    state: StudyUiState,
    assignments: List<StudyAssignment>,
    now: LocalDateTime,
    sort: AssignmentSort,
    filter: AssignmentFilter,
    selection: Set<String>,
    onSortChange: (AssignmentSort) -> Unit,
    onFilterChange: (AssignmentFilter) -> Unit,
    onSelectionChange: (Set<String>) -> Unit,
    onOpenDetail: (String) -> Unit,
    onStart: (String) -> Unit,
    onSubmit: (String) -> Unit,
    onBatchStart: (List<String>) -> Unit,
    onBatchSubmit: (List<String>) -> Unit,
    onBatchPostpone: (List<String>) -> Unit,
    onBatchDelete: (List<String>) -> Unit,
    onBack: () -> Unit,
    onRetry: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // The keyword is seeded from filter.keyword only on first composition; remember has no key, so
    // a later filter.keyword from the caller does not replace what the user typed.
    var keyword by remember { mutableStateOf(filter.keyword) }
    // The tracker is rebuilt only when the list or the reference time changes, so overdue and open
    // counts follow `now` without rebuilding on every recomposition.
    val tracker = remember(assignments, now) { AssignmentTracker(assignments, now) }
    // The local keyword overrides the caller's keyword, so typing filters the list at once without
    // calling onFilterChange; the keyword reaches the caller only inside a later chip change that
    // copies this query.
    val query = filter.copy(keyword = keyword)
    // The visible list is recomputed whenever the effective query or the sort changes, including
    // on every keystroke, because the query holds the keyword.
    val visible = remember(assignments, now, query, sort) { tracker.query(query, sort) }
    // Chip keys other than "__all__" must equal AssignmentStatus constant names, because onSelect
    // turns them back with valueOf. Counts come from the full list, not the filtered one.
    // CANCELLED has no chip.
    val statusChips = remember(assignments) {
        listOf(
            StudyChip("__all__", "全部", assignments.size),
            StudyChip("NOT_STARTED", "未开始", assignments.count { it.status == AssignmentStatus.NOT_STARTED }),
            StudyChip("IN_PROGRESS", "进行中", assignments.count { it.status == AssignmentStatus.IN_PROGRESS }),
            StudyChip("LATE", "逾期未交", assignments.count { it.status == AssignmentStatus.LATE }),
            StudyChip("SUBMITTED", "已提交", assignments.count { it.status == AssignmentStatus.SUBMITTED }),
            StudyChip("GRADED", "已批改", assignments.count { it.status == AssignmentStatus.GRADED }),
        )
    }
    // Course chips come from tracker.courses(), and each count matches courseName exactly; the
    // leading "全部课程" chip carries no count.
    val courseChips = remember(assignments) {
        listOf(StudyChip("__all__", "全部课程")) +
            tracker.courses().map { StudyChip(it, it, assignments.count { a -> a.courseName == it }) }
    }

    // The header badge appears only when something is overdue; with zero overdue items it is null
    // rather than "0 逾期".
    StudyPage(
        title = "作业中心",
        subtitle = "共 ${assignments.size} 条 · 未完结 ${tracker.open().size}",
        onBack = onBack,
        modifier = modifier,
        badge = if (tracker.overdue().isNotEmpty()) "${tracker.overdue().size} 逾期" else null,
    ) {
        // The whole list body is passed as the gate's content lambda; retry, when given, is handed
        // to the gate.
        StudyStateGate(
            state = state,
            emptyTitle = "还没有作业",
            emptyMessage = "老师布置的作业会出现在这里，并按截止时间自动排序。",
            onRetry = onRetry,
        ) {
            Column {
                // 顶部指标：未完结、逾期、完成率、平均分
                StudyStatHeader(
                    caption = "完成情况",
                    metrics = listOf(
                        StudyMetric("未完结", "${tracker.open().size}", caption = "剩余 ${StudyTime.duration(tracker.loadMinutes())}"),
                        StudyMetric("逾期", "${tracker.overdue().size}", tone = if (tracker.overdue().isEmpty()) StudyTone.Neutral else StudyTone.Error),
                        StudyMetric("完成率", "${(tracker.completionRate() * 100).toInt()}", "%", tone = StudyTone.Success),
                        StudyMetric("平均分", tracker.averageScore()?.toInt()?.toString() ?: "—", tone = StudyTone.Info),
                    ),
                    note = "逾期按整份作业统计，已提交与已批改都算完成",
                )
                // The metric values are integer-truncated: a completion rate of 0.876 shows as
                // "87" with a "%" unit, and a null average score shows "—".
                StudySectionSpacer()
                StudySearchField(
                    query = keyword,
                    onQueryChange = { keyword = it },
                    placeholder = "搜索作业标题、课程或描述",
                )
                Spacer(Modifier.height(12.dp))
                // The status row highlights a chip only when exactly one status is filtered; an
                // empty set or two or more statuses both highlight "全部". Picking a status replaces
                // the whole set with that single status.
                StudyChipRow(
                    chips = statusChips,
                    selectedKey = filter.statuses.singleOrNull()?.name ?: "__all__",
                    onSelect = { key ->
                        onFilterChange(query.copy(statuses = if (key == "__all__") emptySet() else setOf(AssignmentStatus.valueOf(key))))
                    },
                )
                Spacer(Modifier.height(8.dp))
                // Choosing "__all__" clears the course filter to null; any other key is used as
                // the course name directly.
                StudyChipRow(
                    chips = courseChips,
                    selectedKey = filter.course ?: "__all__",
                    onSelect = { key ->
                        onFilterChange(query.copy(course = if (key == "__all__") null else key))
                    },
                )
                Spacer(Modifier.height(12.dp))
                // The labels must stay in the same order as AssignmentSort.entries, because a
                // tapped index is looked up in entries and the current sort's position in entries
                // picks the highlighted label. A sort beyond the first four entries highlights
                // nothing, and a missing one (-1) is clamped to the first label.
                StudySortBar(
                    options = listOf(
                        AssignmentSort.DUE.label,
                        AssignmentSort.PRIORITY.label,
                        AssignmentSort.PROGRESS.label,
                        AssignmentSort.SCORE.label,
                    ),
                    selectedIndex = AssignmentSort.entries.indexOf(sort).coerceAtLeast(0),
                    onSelect = { onSortChange(AssignmentSort.entries[it]) },
                )
                Spacer(Modifier.height(14.dp))

                // This message covers the case where filters or the keyword exclude every item, as
                // opposed to the gate's own empty state.
                if (visible.isEmpty()) {
                    StudyEmptyState(
                        title = "没有符合条件的作业",
                        message = "换个筛选条件或清空关键词再看看。",
                    )
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        for (item in visible) {
                            // Any non-empty selection switches every row into select mode, so the
                            // first toggle changes how taps on all rows behave.
                            val isSelected = selection.contains(item.id)
                            // Toggling adds the id if absent and removes it if present; for
                            // example, selection {a, b} tapped on b yields {a}, and on c yields
                            // {a, b, c}.
                            StudyAssignmentRow(
                                item = item,
                                now = now,
                                selected = isSelected,
                                selectMode = selection.isNotEmpty(),
                                onToggleSelect = {
                                    onSelectionChange(
                                        if (selection.contains(item.id)) selection - item.id else selection + item.id,
                                    )
                                },
                                onOpen = { onOpenDetail(item.id) },
                                onStart = { onStart(item.id) },
                                onSubmit = { onSubmit(item.id) },
                            )
                        }
                    }
                }

                // 批量操作入口
                if (selection.isNotEmpty()) {
                    Spacer(Modifier.height(16.dp))
                    // The batch bar receives the whole selection, including ids whose rows are
                    // currently hidden by filters, since the selection is never intersected with
                    // the visible list.
                    StudyBatchBar(
                        count = selection.size,
                        onStart = { onBatchStart(selection.toList()) },
                        onSubmit = { onBatchSubmit(selection.toList()) },
                        onPostpone = { onBatchPostpone(selection.toList()) },
                        onDelete = { onBatchDelete(selection.toList()) },
                        onClear = { onSelectionChange(emptySet()) },
                    )
                }
            }
        }
    }
}

/**
 * Draws equal-width segments, one per option, because each box takes weight(1f). It reports taps
 * by index, and the caller maps that index back to a sort.
 */
@Composable
private fun StudySortBar(
    options: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Only the option whose index equals selectedIndex gets the primary tint; an out-of-range
        // index leaves every segment unselected.
        options.forEachIndexed { index, option ->
            val selected = index == selectedIndex
            val shape = RoundedCornerShape(DsRadius.sm)
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(34.dp)
                    .clip(shape)
                    .background(if (selected) DsColor.primarySoft else DsColor.glass)
                    .border(1.dp, if (selected) DsColor.primary.copy(alpha = 0.5f) else DsColor.glassBorder, shape)
                    .clickable { onSelect(index) },
                contentAlignment = Alignment.Center,
            ) {
                DsText(
                    text = option,
                    style = DsType.badge.copy(color = if (selected) DsColor.primary else DsColor.textHelper),
                    maxLines = 1,
                )
            }
        }
    }
}

/** 任务条：状态/逾期/完成度并存，可直接开始/提交而不进详情。 */
@Composable
private fun StudyAssignmentRow(
    item: StudyAssignment,
    now: LocalDateTime,
    selected: Boolean,
    selectMode: Boolean,
    onToggleSelect: () -> Unit,
    onOpen: () -> Unit,
    onStart: () -> Unit,
    onSubmit: () -> Unit,
) {
    // Overdue is evaluated against the screen's `now`, so the border, due-text colour and progress
    // tint all agree for one composition.
    val overdue = item.isOverdue(now)
    val shape = RoundedCornerShape(DsRadius.card)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(DsColor.glassStrong)
            .border(DsElevation.hairline, if (overdue) DsColor.error.copy(alpha = 0.35f) else DsColor.glassBorder, shape)
            .clickable { if (selectMode) onToggleSelect() else onOpen() }
            .padding(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        val boxShape = RoundedCornerShape(6.dp)
        // The checkbox always toggles, even outside select mode, which is how the first item gets
        // selected and select mode begins.
        Box(
            modifier = Modifier
                .size(22.dp)
                .clip(boxShape)
                .background(if (selected) DsColor.primary else DsColor.surface95.copy(alpha = 0.7f))
                .border(1.dp, if (selected) DsColor.primary else DsColor.border, boxShape)
                .clickable { onToggleSelect() },
            contentAlignment = Alignment.Center,
        ) {
            if (selected) {
                Box(modifier = Modifier.size(10.dp).clip(CircleShape).background(DsColor.whiteOnColoredFill))
            }
        }
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                DsText(
                    text = item.title,
                    style = DsType.rowTitle.copy(fontSize = 15.sp),
                    modifier = Modifier.weight(1f),
                    maxLines = 2,
                )
                Spacer(Modifier.width(6.dp))
                // A small dot coloured from the item's priority tone sits beside the title.
                Box(modifier = Modifier.size(8.dp).clip(CircleShape).background(item.priority.tone().color()))
            }
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                DsBadge(text = item.status.label, kind = item.status.badgeKind())
                Spacer(Modifier.width(6.dp))
                DsText(text = item.courseName, style = DsType.badge.copy(color = DsColor.textHelper), modifier = Modifier.weight(1f), maxLines = 1)
                DsText(
                    text = StudyTime.dueText(item.dueAt, now),
                    style = DsType.badge.copy(color = if (overdue) DsColor.errorText else DsColor.textHelper),
                    maxLines = 1,
                )
            }
            // The description line is skipped for blank text, so rows without details stay
            // compact.
            if (item.detail.isNotBlank()) {
                Spacer(Modifier.height(5.dp))
                DsText(text = item.detail, style = DsType.helper, maxLines = 2)
            }
            // Progress and estimated time appear only for statuses marked open. Completion is
            // truncated: 0.455 shows "完成度 45%".
            if (item.status.open) {
                Spacer(Modifier.height(8.dp))
                StudyProgressBar(progress = item.completion(), tint = if (overdue) DsColor.error else DsColor.primary, height = 6.dp)
                Spacer(Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    DsText("完成度 ${(item.completion() * 100).toInt()}%", style = DsType.badge.copy(color = DsColor.textHelper), modifier = Modifier.weight(1f), maxLines = 1)
                    DsText("预计 ${StudyTime.duration(item.estimatedMinutes)}", style = DsType.badge.copy(color = DsColor.textPlaceholder), maxLines = 1)
                }
            }
            // Per-row actions are hidden while selecting, leaving batch actions as the only way to
            // act.
            if (!selectMode) {
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // "开始" appears only for NOT_STARTED items.
                    if (item.status == AssignmentStatus.NOT_STARTED) {
                        StudyActionButton(label = "开始", onClick = onStart)
                    }
                    // "提交" is offered for NOT_STARTED, IN_PROGRESS and LATE, so an item can be
                    // submitted without being started first; SUBMITTED, GRADED and CANCELLED get
                    // no buttons.
                    if (item.status == AssignmentStatus.IN_PROGRESS || item.status == AssignmentStatus.NOT_STARTED || item.status == AssignmentStatus.LATE) {
                        StudyActionButton(label = "提交", onClick = onSubmit)
                    }
                }
            }
        }
    }
}

/**
 * Shows the selected count with a cancel action that clears the selection, plus start, submit,
 * postpone-one-day and delete actions, with delete styled as destructive. Each action applies to
 * the whole selection through the callbacks the screen gives it.
 */
@Composable
private fun StudyBatchBar(
    count: Int,
    onStart: () -> Unit,
    onSubmit: () -> Unit,
    onPostpone: () -> Unit,
    onDelete: () -> Unit,
    onClear: () -> Unit,
) {
    val shape = RoundedCornerShape(DsRadius.card)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(DsColor.surface95)
            .border(DsElevation.hairline, DsColor.glassBorderStrong, shape)
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            DsText("已选 $count 条", style = DsType.rowTitle.copy(fontSize = 15.sp), modifier = Modifier.weight(1f), maxLines = 1)
            StudyActionButton(label = "取消", onClick = onClear)
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            StudyActionButton(label = "开始", onClick = onStart)
            StudyActionButton(label = "提交", onClick = onSubmit)
            StudyActionButton(label = "顺延一天", onClick = onPostpone)
            StudyActionButton(label = "删除", onClick = onDelete, destructive = true)
        }
    }
}

/**
 * Maps each status to a badge style. The when has no else branch, so adding an AssignmentStatus
 * constant stops compilation until a kind is chosen here. NOT_STARTED and CANCELLED share the
 * neutral look.
 */
public fun AssignmentStatus.badgeKind(): DsBadgeKind = when (this) {
    AssignmentStatus.NOT_STARTED -> DsBadgeKind.Neutral
    AssignmentStatus.IN_PROGRESS -> DsBadgeKind.Primary
    AssignmentStatus.LATE -> DsBadgeKind.Error
    AssignmentStatus.SUBMITTED -> DsBadgeKind.Info
    AssignmentStatus.GRADED -> DsBadgeKind.Success
    AssignmentStatus.CANCELLED -> DsBadgeKind.Neutral
}
