/*
 * Renders the study-goal tracking page from a goal list and a reference time, with every figure
 * derived through one GoalTracker that is rebuilt whenever the goals or the time change.
 * GoalTrackerScreen computes the dashboard, the at-risk list and the filtered list, then builds
 * the header, warning, filter chips and one StudyGoalCard per goal. Each card reads progress,
 * streak, tier and points from that same tracker. Card buttons report goal ids upward through
 * callbacks; the screen keeps no state of its own, and selectedKey comes from the caller. Two
 * plain helpers format the remaining-days text and the start date.
 */
package com.cyrovio.schedule.compose.study

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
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
import com.cyrovio.schedule.core.data.study.GoalTracker
import com.cyrovio.schedule.core.data.study.StudyGoal
import com.cyrovio.schedule.core.data.study.StudyTime
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

/**
 * 学习目标追踪视图。
 *
 * 空、加载与重试状态交由 StudyStateGate 处理。
 */
@Composable
fun GoalTrackerScreen(
    state: StudyUiState,
    goals: List<StudyGoal>,
    now: LocalDateTime,
    selectedKey: String,
    onSelectedKeyChange: (String) -> Unit,
    onAddProgress: (String, Double) -> Unit,
    onCheckIn: (String) -> Unit,
    onArchive: (String) -> Unit,
    onBack: () -> Unit,
    onRetry: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // remember keys on goals and now, so the tracker is reused across recompositions until either
    // changes; a new list or a later time rebuilds it.
    val tracker = remember(goals, now) { GoalTracker(goals, now) }
    // Keyed on the same values as the tracker, so the dashboard and at-risk list are recomputed
    // exactly when a new tracker is made and never describe a stale one.
    val dashboard = remember(goals, now) { tracker.dashboard() }
    val atRisk = remember(goals, now) { tracker.atRisk() }
    // Also keyed on selectedKey, so changing the filter reruns only this selection. Any key other
    // than "active", "risk" or "done" falls to byUrgency, so "all" and unknown keys give the same
    // list.
    val filtered = remember(goals, now, selectedKey) {
        when (selectedKey) {
            "active" -> tracker.active()
            "risk" -> atRisk
            "done" -> tracker.completed()
            else -> tracker.byUrgency()
        }
    }

    // The "all" count uses goals.size, while the other three counts come from the dashboard.
    val chips = listOf(
        StudyChip("all", "全部", goals.size),
        StudyChip("active", "进行中", dashboard.active),
        StudyChip("risk", "有风险", dashboard.atRisk),
        StudyChip("done", "已完成", dashboard.completed)
    )

    StudyPage(
        title = "目标追踪",
        subtitle = "${dashboard.active} 个进行中 · ${dashboard.totalPoints} 积分",
        onBack = onBack,
        modifier = modifier,
        todayBadge = if (dashboard.atRisk > 0) "${dashboard.atRisk} 需加速" else null
    ) {
        // The header, alert, chips and cards below are passed as the content of StudyStateGate.
        StudyStateGate(
            state = state,
            emptyTitle = "还没有目标",
            emptyMessage = "把长期目标拆成可量化的数字，进度与连续天数就会自动跟上来。",
            onRetry = onRetry
        ) {
            Column {
                // The average is scaled by 100 and truncated, so averageProgress 0.678 shows as
                // 67%.
                StudyStatHeader(
                    title = "总体进度",
                    metrics = listOf(
                        StudyMetric("目标", dashboard.total.toString(), tone = StudyTone.Primary),
                        StudyMetric("已完成", dashboard.completed.toString(), tone = StudyTone.Success),
                        StudyMetric("需加速", dashboard.atRisk.toString(), tone = if (dashboard.atRisk > 0) StudyTone.Error else StudyTone.Neutral),
                        StudyMetric("积分", dashboard.totalPoints.toString(), tone = StudyTone.Warning)
                    ),
                    subtitle = "平均完成 ${(dashboard.averageProgress * 100).toInt()}% · 最长连续 ${dashboard.bestStreak} 天"
                )

                // The warning row appears only when the at-risk list is non-empty. It joins one
                // entry per goal with "；" and gives each goal's days left and truncated
                // percentage.
                if (atRisk.isNotEmpty()) {
                    Spacer(Modifier.height(12.dp))
                    // 列出每个落后目标的剩余天数与完成比例。
                    StudyAlertRow(
                        level = StudyAlertLevel.Warning,
                        title = "有目标进度落后",
                        message = atRisk.joinToString("；") {
                            "${it.title}（还剩 ${tracker.daysLeft(it)} 天，完成 ${(it.progress() * 100).toInt()}%）"
                        }
                    )
                }

                Spacer(Modifier.height(14.dp))
                StudyChipRow(
                    chips = chips,
                    selectedKey = selectedKey,
                    onSelected = onSelectedKeyChange
                )
                Spacer(Modifier.height(14.dp))

                // Empty here means only that the selected group has no goals. The whole-screen
                // empty case uses the texts passed to StudyStateGate.
                if (filtered.isEmpty()) {
                    StudyEmptyState(title = "这个分组还没有目标", message = "换一个分组，或者先去添加一个新目标。")
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Each card gets closures that bind goal.id, so the card itself never
                        // handles ids.
                        filtered.forEach { goal ->
                            StudyGoalCard(
                                goal = goal,
                                tracker = tracker,
                                now = now,
                                onAddProgress = { step -> onAddProgress(goal.id, step) },
                                onCheckIn = { onCheckIn(goal.id) },
                                onArchive = { onArchive(goal.id) }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows one goal as a card: title and percentage, a colored progress bar, value and pace,
 * milestone badges, streak, tier and points badges, action buttons and an optional note.
 */
@Composable
private fun StudyGoalCard(
    goal: StudyGoal,
    tracker: GoalTracker,
    now: LocalDateTime,
    onAddProgress: (Double) -> Unit,
    onCheckIn: () -> Unit,
    onArchive: () -> Unit
) {
    val shape = RoundedCornerShape(DsRadius.card)
    val progress = goal.progress()
    // Branch order sets priority: completed beats everything, then a due date before today's date
    // gives Error, then seven or fewer days left gives Warning. The overdue check comes first, so
    // a past-due goal shows Error rather than Warning whenever both would match.
    val tone = when {
        goal.isCompleted -> StudyTone.Success
        goal.dueDate.isBefore(now.toLocalDate()) -> StudyTone.Error
        tracker.daysLeft(goal) <= 7 -> StudyTone.Warning
        else -> StudyTone.Primary
    }

    Column(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(DsColor.glassStrong)
            .border(DsElevation.hairline, DsColor.glassBorder, shape)
            .padding(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                DsText(goal.title, DsType.rowTitle.copy(fontSize = 15.sp), maxLines = 2)
                Spacer(Modifier.height(3.dp))
                DsText(
                    "${goal.category.label} · ${goal.unit}",
                    DsType.badge.copy(color = DsColor.textHelper),
                    maxLines = 1
                )
            }
            Spacer(Modifier.width(8.dp))
            // The percentage is truncated, so progress 0.999 shows 99%. The badge turns Success
            // only from isCompleted, not from the number.
            DsBadge(
                "${(100 * progress).toInt()}%",
                if (goal.isCompleted) DsBadgeKind.Success else DsBadgeKind.Primary
            )
        }

        Spacer(Modifier.height(10.dp))
        StudyProgressBar(progress = progress, color = tone.color(), height = 8.dp)
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Both values are truncated to whole numbers, so 2.5 of 10 reads "2 / 10".
            DsText(
                "${goal.currentValue.toInt()} / ${goal.targetValue.toInt()} ${goal.unit}",
                DsType.badge.copy(color = DsColor.textBody),
                modifier = Modifier.weight(1f),
                maxLines = 1
            )
            DsText(
                tracker.paceText(goal),
                DsType.badge.copy(color = if (goal.isCompleted) DsColor.successText else DsColor.textHelper),
                maxLines = 1
            )
        }

        // Milestones are checked against currentValue on every recomposition, and achieved ones
        // get a check mark and the Success badge.
        if (goal.milestones.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                goal.milestones.forEach { milestone ->
                    val achieved = milestone.achieved(goal.currentValue)
                    DsBadge(
                        "${milestone.title}${if (achieved) " ✓" else ""}",
                        if (achieved) DsBadgeKind.Success else DsBadgeKind.Neutral
                    )
                }
            }
        }

        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The streak badge and its spacer are drawn only for a positive streak, so a zero
            // streak leaves tier and points at the start of the row.
            val streak = tracker.streak(goal.id)
            if (streak > 0) {
                DsBadge("连续 ${streak} 天", DsBadgeKind.Warning)
                Spacer(Modifier.width(6.dp))
            }
            DsBadge(tracker.tierName(goal.id), DsBadgeKind.Info)
            Spacer(Modifier.width(6.dp))
            DsBadge("${tracker.earnedPoints(goal.id)} 分", DsBadgeKind.Primary)
        }

        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The +1 and +5 buttons send fixed steps 1.0 and 5.0; any other increment would need
            // another button.
            StudyActionButton("+1", { onAddProgress(1.0) })
            StudyActionButton("+5", { onAddProgress(5.0) })
            StudyActionButton("打卡", onCheckIn)
            StudyActionButton("归档", onArchive, destructive = true)
        }

        // A blank note, including one made only of whitespace, draws no caption or spacer.
        if (goal.note.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            StudyCaption(goal.note)
        }
    }
}

/**
 * Formats how far a goal's due date is from the date part of now; completion is checked first, so
 * a finished goal reads "已完成" even when its date has passed.
 */
fun goalRemainingText(goal: StudyGoal, now: LocalDateTime): String {
    // Whole days between the two dates, negative once the due date has passed. For example, now on
    // the 10th with a due date on the 7th gives -3, which reads "已过期 3 天".
    val days = ChronoUnit.DAYS.between(now.toLocalDate(), goal.dueDate)
    return when {
        goal.isCompleted -> "已完成"
        days < 0 -> "已过期 ${-days} 天"
        // A due date equal to today's date gives 0 and reads "今天截止". One day ahead reads "还剩 1 天".
        days == 0L -> "今天截止"
        else -> "还剩 $days 天"
    }
}

/**
 * Returns the goal's startDate formatted by StudyTime.formatDate.
 */
fun goalCreatedText(goal: StudyGoal): String =
    StudyTime.formatDate(goal.startDate)
