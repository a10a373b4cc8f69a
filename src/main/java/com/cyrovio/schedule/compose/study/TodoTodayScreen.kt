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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsRadius
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.core.data.study.DailyPlan
import com.cyrovio.schedule.core.data.study.PlannedTask
import com.cyrovio.schedule.core.data.study.StudyHabit
import com.cyrovio.schedule.core.data.study.StudyTime
import com.cyrovio.schedule.core.data.study.TodoSource
import com.cyrovio.schedule.core.data.study.slackMinutes

import java.time.LocalDate
import java.time.LocalDateTime

/**
 * Holds no state of its own, and only the date part of now is used, for the subtitle. A null plan
 * shows zero counts and durations, and it hides the progress bar, the caption and both task lists.
 * Habits missing from habitStreaks are treated as having a streak of 0.
 */
@Composable
fun TodoTodayScreen(
    state: StudyUiState,
    plan: DailyPlan?,
    habits: List<StudyHabit>,
    habitStreaks: Map<String, Int>,
    now: LocalDateTime,
    capacityMinutes: Int,
    onCapacityChange: (Int) -> Unit,
    onToggleTask: (String) -> Unit,
    onToggleHabit: (String) -> Unit,
    onOpenAssignment: (String) -> Unit,
    onOpenExam: (String) -> Unit,
    onBack: () -> Unit,
    onRetry: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val today = now.toLocalDate()
    // The trailing counter adds done tasks from both lists over the size of both lists. For
    // example, 2 of 3 scheduled done plus 1 of 2 overflow done gives "3/5". With no plan, null is
    // passed and no counter is shown.
    StudyPage(
        title = "今日计划",
        subtitle = StudyTime.formatDate(today),
        onBack = onBack,
        modifier = modifier,
        trailing = plan?.let { "${it.scheduled.count { t -> t.done } + it.overflow.count { t -> t.done }}/${it.scheduled.size + it.overflow.size}" },
    ) {
        StudyStateGate(
            state = state,
            emptyTitle = "今天还没有安排",
            emptyMessage = "添加待办或导入作业后，这里会按优先级排出今天的计划。",
            onRetry = onRetry,
        ) {
            // 负荷 & 容量概览
            val totalTasks = plan?.scheduled?.size ?: 0
            // Overflow holds the tasks the plan could not fit. Its count drives the "can't finish"
            // metric, which turns to the Error tone as soon as it is above 0.
            val overflow = plan?.overflow?.size ?: 0
            // The task count uses only the scheduled list, not the overflow list. Planned time
            // uses the Warning tone when plan.load is above 1f, and a null plan counts as load 0.
            // The habit metric counts habits with a positive streak. For example, three habits
            // with streaks a=2, b=0 and c missing give "1/3".
            StudyStatHeader(
                label = "今日负荷",
                stats = listOf(
                    StudyMetric("任务数", "$totalTasks", tone = StudyTone.Primary),
                    StudyMetric("计划用时", StudyTime.duration(plan?.totalMinutes ?: 0),
                        tone = if ((plan?.load ?: 0f) > 1f) StudyTone.Warning else StudyTone.Neutral),
                    StudyMetric("做不完", "$overflow",
                        tone = if (overflow > 0) StudyTone.Error else StudyTone.Neutral),
                    StudyMetric("习惯", "${habits.count { (habitStreaks[it.id] ?: 0) > 0 }}/${habits.size}",
                        tone = StudyTone.Success),
                ),
                caption = "可支配 ${StudyTime.duration(capacityMinutes)}",
            )

            Spacer(Modifier.height(14.dp))

            // 容量选择
            StudySectionCard {
                StudySubhead(
                    "今天有多少时间",
                    StudyTime.duration(capacityMinutes),
                )
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The capacity choices are fixed presets in minutes, and a chip is selected
                    // only when capacityMinutes equals its value exactly. Any other capacity, such
                    // as 90, leaves no chip highlighted, while the subhead and caption still show
                    // the real value. Tapping the chip that is already selected calls
                    // onCapacityChange again with the same value.
                    listOf(60, 120, 180, 240).forEach { m ->
                        val selected = capacityMinutes == m
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(DsRadius.pill))
                                .background(
                                    if (selected) DsColor.primarySoft else DsColor.glass
                                )
                                .border(
                                    1.dp,
                                    if (selected) DsColor.primary else DsColor.glassBorder,
                                    RoundedCornerShape(DsRadius.pill)
                                )
                                .clickable { onCapacityChange(m) }
                                .padding(vertical = 8.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The label uses integer division, so the presets show as 1 to 4
                            // hours. A preset that is not a multiple of 60 would be cut down, so
                            // 90 would read as "1 小时".
                            DsText(
                                "${m / 60} 小时",
                                DsType.badge.copy(color = if (selected) DsColor.primary else DsColor.textHelper),
                                maxLines = 1,
                            )
                        }
                    }
                }

                if (plan != null) {
                    Spacer(Modifier.height(12.dp))
                    // plan.load goes to the bar unchanged as its fraction. A load above 1f
                    // switches the bar color from success to error, matching the caption below.
                    StudyProgressBar(
                        fraction = plan.load,
                        color = if (plan.load > 1f) DsColor.error else DsColor.success,
                        height = 8.dp,
                    )
                    Spacer(Modifier.height(5.dp))
                    StudyCaption(
                        when {
                            // Over capacity, the caption shows the planned total and the negated
                            // slack as the overrun. Otherwise it shows the slack as the remaining
                            // margin. A load of exactly 1f falls into the margin branch.
                            plan.load > 1f -> "今天排了 ${StudyTime.duration(plan.totalMinutes)}，超出可支配时间 ${StudyTime.duration(-plan.slackMinutes())}"
                            else -> "还剩 ${StudyTime.duration(plan.slackMinutes())} 余量"
                        },
                        tone = if (plan.load > 1f) DsColor.errorText else DsColor.textHelper,
                    )
                }
            }

            // 已安排的计划
            if (plan != null && plan.scheduled.isNotEmpty()) {
                // Rows appear in the order of plan.scheduled. The subtitle describes how the plan
                // is sorted, but this screen does no sorting itself.
                StudySectionSpacer()
                StudySectionHeader(
                    title = "今天做这些",
                    subtitle = "按逾期、截止时间与优先级排序",
                )
                Spacer(Modifier.height(10.dp))
                StudySectionCard {
                    // Both remember calls are keyed on the task and its callbacks, so a row gets
                    // new lambdas when its task or a callback changes. Otherwise they are reused
                    // across recompositions.
                    plan.scheduled.forEachIndexed { index, task ->
                        if (index > 0) StudyThinDivider()
                        StudyTodoRow(
                            task = task,
                            onToggle = remember(onToggleTask, task) { { onToggleTask(task.id) } },
                            onOpen = remember(task, onOpenAssignment, onOpenExam) {
                                {
                                    // Only assignment and exam tasks have a detail page to open,
                                    // using sourceRefId. For manual and habit tasks, the else
                                    // branch makes tapping the title do nothing.
                                    when (task.source) {
                                        TodoSource.ASSIGNMENT -> onOpenAssignment(task.sourceRefId)
                                        TodoSource.EXAM -> onOpenExam(task.sourceRefId)
                                        else -> Unit
                                    }
                                }
                            },
                        )
                    }
                }
            }

            // 溢出 / 做不完
            if (plan != null && plan.overflow.isNotEmpty()) {
                StudySectionSpacer()
                StudySectionHeader(
                    title = "今天做不完",
                    subtitle = "容量装不下的部分，先看一眼，别忘了",
                )
                Spacer(Modifier.height(10.dp))
                StudySectionCard {
                    // Overflow tasks can still be toggled done and opened in the same way as
                    // scheduled ones. Their done state also counts toward the trailing counter.
                    plan.overflow.forEachIndexed { index, task ->
                        if (index > 0) StudyThinDivider()
                        StudyTodoRow(
                            task = task,
                            onToggle = remember(onToggleTask, task) { { onToggleTask(task.id) } },
                            onOpen = remember(task, onOpenAssignment, onOpenExam) {
                                {
                                    when (task.source) {
                                        TodoSource.ASSIGNMENT -> onOpenAssignment(task.sourceRefId)
                                        TodoSource.EXAM -> onOpenExam(task.sourceRefId)
                                        else -> Unit
                                    }
                                }
                            },
                            dimmed = true,
                        )
                    }
                }
            }

            // 习惯打卡
            if (habits.isNotEmpty()) {
                // The habit section is hidden when the list is empty. Streaks only change what
                // each row shows, not whether the row appears.
                StudySectionSpacer()
                StudySectionHeader(
                    title = "习惯打卡",
                    subtitle = "连续天数是最好的激励",
                )
                Spacer(Modifier.height(10.dp))
                StudySectionCard {
                    habits.forEachIndexed { index, habit ->
                        if (index > 0) {
                            Spacer(Modifier.height(10.dp))
                            StudyThinDivider()
                        }
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                DsText(
                                    habit.title,
                                    DsType.rowTitle.copy(fontSize = 15.sp),
                                    maxLines = 1,
                                )
                                Spacer(Modifier.height(3.dp))
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    DsText(
                                        habit.repeat.label,
                                        DsType.badge.copy(color = DsColor.textHelper),
                                        maxLines = 1,
                                    )
                                    Spacer(Modifier.width(8.dp))
                                    // A missing streak counts as 0, and the streak badge is shown
                                    // only when the streak is positive.
                                    val streak = habitStreaks[habit.id] ?: 0
                                    if (streak > 0) {
                                        DsBadge(
                                            "连续 $streak 天",
                                            DsBadgeKind.Success,
                                        )
                                    }
                                }
                            }
                            Spacer(Modifier.width(10.dp))
                            // The button passes the habit id to onToggleHabit. Its label never
                            // changes, so what a tap does, check in or undo, is left entirely to
                            // the caller.
                            StudyActionButton(
                                label = "打卡",
                                onClick = remember(onToggleHabit, habit) { { onToggleHabit(habit.id) } },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Lays out one task row: a done checkbox, the title with a source badge, a reason line and the
 * time estimate. The checkbox and the title are separate click targets, so opening a task never
 * toggles it and toggling never opens it.
 */
@Composable
private fun StudyTodoRow(
    task: PlannedTask,
    onToggle: () -> Unit,
    onOpen: () -> Unit,
    dimmed: Boolean = false,
) {
    val sourceLabel = when (task.source) {
        TodoSource.ASSIGNMENT -> "作业"
        TodoSource.EXAM -> "考试"
        TodoSource.MANUAL -> "待办"
        TodoSource.HABIT -> "习惯"
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 完成复选框
        Box(
            modifier = Modifier
                .size(22.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(
                    if (task.done) DsColor.success else DsColor.surface95.copy(alpha = 0.7f)
                )
                .border(
                    1.dp,
                    if (task.done) DsColor.success else DsColor.border,
                    RoundedCornerShape(6.dp)
                )
                .clickable(onClick = onToggle),
            contentAlignment = Alignment.Center,
        ) {
            // The checkmark and the success fill appear only for finished tasks. Unfinished tasks
            // show an empty box with a translucent background.
            if (task.done) {
                DsText(
                    "✓",
                    DsType.badge.copy(color = DsColor.whiteOnColoredFill, fontSize = 11.sp),
                    maxLines = 1,
                )
            }
        }
        Spacer(Modifier.width(10.dp))

        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // With weight 1f, the title takes whatever width the badge leaves, and it wraps to
                // at most two lines. This keeps the source badge visible even for long titles.
                DsText(
                    task.title,
                    DsType.body.copy(
                        color = if (task.done) DsColor.textHelper else DsColor.textTitle,
                        fontWeight = FontWeight.W600,
                    ),
                    modifier = Modifier
                        .weight(1f)
                        .clickable(onClick = onOpen),
                    maxLines = 2,
                )
                Spacer(Modifier.width(6.dp))
                DsBadge(sourceLabel, DsBadgeKind.Info)
            }
            Spacer(Modifier.height(3.dp))
            // The reason text comes from the plan for each task and is shown as given, limited to
            // two lines.
            DsText(
                task.reason,
                DsType.badge.copy(color = DsColor.textHelper),
                maxLines = 2,
            )
        }

        Spacer(Modifier.width(8.dp))
        // The estimate is pinned to the right edge and formatted with the same duration helper as
        // the header totals.
        DsText(
            StudyTime.duration(task.estimateMinutes),
            DsType.badge.copy(color = DsColor.primary),
            maxLines = 1,
        )
    }
}

/**
 * Shows the formatted date and its day relative to the date part of now, joined by " · ". Only the
 * date part of now is compared, so the time of day does not matter.
 */
@Composable
fun StudyTodayLabel(date: LocalDate, now: LocalDateTime) {
    val label = StudyTime.formatDate(date)
    val rel = StudyTime.relativeDay(date, now.toLocalDate())
    DsText(
        "$label · $rel",
        DsType.helper,
        maxLines = 1,
    )
}
