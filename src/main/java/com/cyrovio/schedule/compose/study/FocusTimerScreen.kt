/*
 * Renders a focus timer page whose timing state comes entirely from the caller: the phase, the
 * remaining seconds and the running flag are parameters, and every button only forwards to a
 * callback, so no countdown happens here. A FocusTimer built from the sessions, the clock and the
 * settings supplies today's summary, a seven-day series and totals, goal progress and a
 * productivity score. The ring's fill is derived from the phase length and the remaining seconds.
 * The week bars scale against the larger of the best day and the daily goal, and the session list
 * shows at most the eight newest entries. Only the subject text is held in local remembered state.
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsRadius
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.core.data.study.FocusDayStat
import com.cyrovio.schedule.core.data.study.FocusPhase
import com.cyrovio.schedule.core.data.study.FocusSession
import com.cyrovio.schedule.core.data.study.FocusSettings
import com.cyrovio.schedule.core.data.study.FocusTimer
import com.cyrovio.schedule.core.data.study.InterruptionReason
import com.cyrovio.schedule.core.data.study.StudyTime
import java.time.LocalDate
import java.time.LocalDateTime

/**
 * 专注计时页：圆环计时 + 中断记录 + 今日统计 + 近七天柱图 + 会话记录。
 */
@Composable
fun FocusTimerScreen(
    state: StudyUiState,
    sessions: List<FocusSession>,
    settings: FocusSettings,
    now: LocalDateTime,
    phase: FocusPhase,
    remainingSeconds: Int,
    running: Boolean,
    onStart: () -> Unit,
    onPause: () -> Unit,
    onSkip: () -> Unit,
    onStop: () -> Unit,
    onSubjectChange: (String) -> Unit,
    onRecordInterruption: (InterruptionReason) -> Unit,
    onOpenSettings: () -> Unit,
    onBack: () -> Unit,
    onRetry: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // The subject text starts empty whenever this screen enters composition and is never filled
    // from a session; each edit updates it and is also pushed to onSubjectChange, so a parent that
    // needs the text must keep its own copy.
    var subject by remember { mutableStateOf("") }
    // The calculator is keyed on sessions, now and settings, so it is rebuilt whenever any of them
    // changes; if the caller passes a new now on every tick, it is rebuilt on every tick.
    val calculator = remember(sessions, now, settings) { FocusTimer(sessions, now, settings) }
    val today = calculator.todaySummary()
    // The window is seven calendar days counting today: for now on a Wednesday, from is the
    // previous Thursday, six days back, and to is today.
    val weekDays = calculator.byDay(
        from = now.toLocalDate().minusDays(6),
        to = now.toLocalDate(),
    )
    // This takes the same from and to bounds as weekDays, so the seven-day header totals describe
    // exactly the days drawn in the bars.
    val summary = calculator.stats(
        from = now.toLocalDate().minusDays(6),
        to = now.toLocalDate(),
    )
    // The subtitle reads focus length and long-break interval from settings, and the header aside
    // repeats today's minutes from the calculator.
    StudyPage(
        title = "专注计时",
        subtitle = "${settings.focusMinutes} 分钟番茄 · 每 ${settings.longBreakEvery} 个长休",
        onBack = onBack,
        modifier = modifier,
        headerAside = "今日 ${today.minutes} 分钟",
    ) {
        // All page content, including the timer controls, is handed to StudyStateGate as its
        // content lambda together with the empty-state texts and the optional retry callback.
        StudyStateGate(
            state = state,
            emptyTitle = "还没有专注记录",
            emptyDetail = "开始第一个番茄钟，这里会记录你的专注时长与中断原因。",
            onRetry = onRetry,
        ) {
            Column {
                // 圆环计时卡
                StudySectionCard {
                    // 圆环
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // A phase length of zero or less becomes null, so the fraction falls back
                        // to 0f instead of dividing by zero.
                        val totalMinutes = calculator.phaseMinutes(phase).takeIf { it > 0 }
                        // Fraction is the elapsed share of the phase: a 25-minute phase with 600
                        // seconds left gives 1 - 600 / 1500 = 0.6. Remaining time above the phase
                        // total would give a negative value and clamps to 0; negative remaining
                        // clamps to 1.
                        val fraction = if (totalMinutes != null) {
                            (1f - remainingSeconds / (totalMinutes * 60f)).coerceIn(0f, 1f)
                        } else 0f
                        FocusTimerRing(
                            fraction = fraction,
                            phase = phase,
                            remainingSeconds = remainingSeconds,
                            running = running,
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                    // 本次专注的任务名
                    StudyInlineField(
                        value = subject,
                        onValueChange = { subject = it; onSubjectChange(it) },
                        placeholder = "这次专注做什么",
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(12.dp))
                    // 操作按钮
                    androidx.compose.foundation.layout.Row(
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Start and pause swap on running, so exactly one of them is shown; skip
                        // and stop are present in both states.
                        if (running) {
                            StudyActionButton(text = "暂停", onClick = onPause)
                        } else {
                            StudyActionButton(text = "开始", onClick = onStart)
                        }
                        StudyActionButton(text = "跳过", onClick = onSkip)
                        StudyActionButton(
                            text = "结束并记录",
                            onClick = onStop,
                            primary = true,
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                    // 中断小按钮
                    StudySubhead(title = "记一次中断", detail = "记原因，下次更好调整")
                    Spacer(Modifier.height(8.dp))
                    androidx.compose.foundation.layout.Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Interruption reasons are split across two rows in declaration order: the
                        // first three here, the rest in the next row; equal weights give the
                        // buttons in a row the same width.
                        InterruptionReason.entries.take(3).forEach { reason ->
                            StudyTinyButton(
                                text = reason.label,
                                onClick = { onRecordInterruption(reason) },
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                    androidx.compose.foundation.layout.Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Entries after the third go here, followed by the settings button; with
                        // three or fewer reasons this row holds only the settings button.
                        InterruptionReason.entries.drop(3).forEach { reason ->
                            StudyTinyButton(
                                text = reason.label,
                                onClick = { onRecordInterruption(reason) },
                                modifier = Modifier.weight(1f),
                            )
                        }
                        StudyTinyButton(
                            text = "设置",
                            onClick = onOpenSettings,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }

                // 今日统计
                StudySectionSpacer()
                // Goal progress is multiplied by 100 and truncated by toInt, so 0.876 shows as 87;
                // this code does not clamp it, so a value above 1 shows above 100. The tone turns
                // to success at 1f or more.
                StudyStatHeader(
                    "今日专注",
                    listOf(
                        StudyMetric("番茄", today.sessions.toString(), tone = StudyTone.Primary),
                        StudyMetric("时长", today.minutes.toString(), "分钟", tone = StudyTone.Info),
                        StudyMetric(
                            "目标完成",
                            (calculator.dailyGoalProgress() * 100).toInt().toString(),
                            "%",
                            tone = if (calculator.dailyGoalProgress() >= 1f) StudyTone.Success else StudyTone.Warning,
                        ),
                        StudyMetric("生产力", calculator.productivityScore().toString(), tone = StudyTone.Neutral),
                    ),
                    caption = "目标 ${StudyTime.duration(settings.dailyGoalMinutes)}",
                )

                // 近七天趋势
                StudySectionSpacer()
                // The section detail shows the seven-day total minutes and interruption count from
                // the same summary.
                StudySectionHeader(
                    "近七天",
                    "共 ${summary.totalMinutes} 分钟 · 中断 ${summary.interruptionCount} 次",
                )
                Spacer(Modifier.height(10.dp))
                StudySectionCard {
                    // The goal is passed in both for scaling the bars and for choosing which days
                    // are coloured as met.
                    StudyWeekBars(
                        days = weekDays,
                        goalMinutes = settings.dailyGoalMinutes,
                    )
                }

                // 会话记录
                if (sessions.isNotEmpty()) {
                    StudySectionSpacer()
                    // The detail text matches the sorting and the limit of eight applied below.
                    StudySectionHeader("会话记录", "按时间倒序，最多显示最近 8 条")
                    Spacer(Modifier.height(10.dp))
                    StudySectionCard {
                        // Sessions are sorted newest first by startedAt into a new list and cut to
                        // eight. Sessions with equal start times keep their incoming order because
                        // the sort is stable. A divider goes before every row but the first, so n
                        // rows get n − 1 dividers.
                        sessions.sortedByDescending { it.startedAt }.take(8).forEachIndexed { index, session ->
                            if (index > 0) {
                                StudyThinDivider()
                            }
                            StudySessionRow(session)
                        }
                    }
                }
            }
        }
    }
}

/* ============================== 内部部件 ============================== */

/** 圆环计时（Canvas 弧 + 阶段文字）。 */
@androidx.compose.runtime.Composable
private fun FocusTimerRing(
    fraction: Float,
    phase: FocusPhase,
    remainingSeconds: Int,
    running: Boolean,
) {
    // The track colour is fixed; the progress colour follows the phase. Because this when is used
    // as an expression over the enum, adding a FocusPhase constant fails to compile until it gets
    // a branch here.
    val track = DsColor.lineSoft
    val progress = when (phase) {
        FocusPhase.FOCUS -> DsColor.primary
        FocusPhase.SHORT_BREAK -> DsColor.success
        FocusPhase.LONG_BREAK -> DsColor.info
        FocusPhase.IDLE -> DsColor.textHelper
    }
    // Later children of this Box draw over earlier ones, so the text column sits centred on top of
    // the canvas.
    Box(modifier = Modifier.size(212.dp), contentAlignment = Alignment.Center) {
        androidx.compose.foundation.Canvas(
            modifier = Modifier.fillMaxWidth().height(212.dp),
        ) {
            // A stroke is drawn centred on its path, so shrinking the diameter by one stroke width
            // keeps the ring inside the canvas: a 212dp square with a 14dp stroke gives d = 198dp
            // and a 7dp inset on each side.
            val stroke = 14.dp.toPx()
            val d = size.minDimension - stroke
            // The offset centres the square arc bounds on both axes, which matters if the canvas
            // is not square.
            val off = Offset((size.width - d) / 2f, (size.height - d) / 2f)
            val arcSize = Size(d, d)
            // The track is a full circle starting at −90 degrees, which is twelve o'clock.
            drawArc(
                color = track,
                startAngle = -90f, sweepAngle = 360f, useCenter = false,
                topLeft = off,
                size = arcSize,
                style = Stroke(
                    width = stroke, cap = StrokeCap.Round,
                ),
            )
            // The progress arc is drawn only for a positive fraction, clockwise from the top; 0.25
            // sweeps 90 degrees to three o'clock.
            if (fraction > 0f) {
                drawArc(
                    color = progress,
                    startAngle = -90f,
                    sweepAngle = fraction * 360f,
                    useCenter = false,
                    topLeft = off,
                    size = arcSize,
                    style = Stroke(
                        width = stroke, cap = StrokeCap.Round,
                    ),
                )
            }
        }
        androidx.compose.foundation.layout.Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The phase label takes the arc's colour, so text and ring change together.
            DsText(
                text = phase.label,
                style = DsType.badge.copy(color = progress),
                maxLines = 1,
            )
            Spacer(Modifier.height(6.dp))
            DsText(
                text = formatRemaining(remainingSeconds),
                style = DsType.pageTitle.copy(fontSize = 44.sp, fontWeight = FontWeight.W800),
                maxLines = 1,
            )
            Spacer(Modifier.height(4.dp))
            // The status line follows only the running flag, so the idle phase also reads as
            // paused when not running.
            DsText(
                text = if (running) "进行中" else "已暂停",
                style = DsType.helper,
                maxLines = 1,
            )
        }
    }
}

/**
 * Negative input is clamped to zero, giving zero minutes and zero seconds. The result is whole
 * minutes and leftover seconds, each passed through StudyTime.twoDigits and joined by a colon.
 * Minutes are not capped at 59: 1500 seconds yields 25 and 0, and 3720 yields 62 and 0.
 */
fun formatRemaining(seconds: Int): String {
    val safe = seconds.coerceAtLeast(0)
    val m = safe / 60
    val s = safe % 60
    return "${StudyTime.twoDigits(m)}:${StudyTime.twoDigits(s)}"
}

@androidx.compose.runtime.Composable
private fun StudyTinyButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The same pill shape is used for clip and border so the outline follows the clipped
    // background. Clickable comes before padding, so the whole 32dp-high pill, padding included,
    // takes taps.
    val shape = androidx.compose.foundation.shape.RoundedCornerShape(DsRadius.pill)
    Box(
        modifier = modifier
            .height(32.dp)
            .clip(shape)
            .background(DsColor.glass)
            .border(1.dp, DsColor.glassBorder, shape)
            .clickable { onClick() }
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        DsText(text = text, style = DsType.badge.copy(color = DsColor.textBody), maxLines = 1)
    }
}

/** 7 天专注柱图。 */
@androidx.compose.runtime.Composable
private fun StudyWeekBars(
    days: List<FocusDayStat>,
    goalMinutes: Int,
) {
    // The scale is at least the daily goal and at least 1, so the division below never divides by
    // zero. With a goal of 120 and a best day of 90 the scale is 120, and a 60-minute day gets
    // ratio 0.5, which is a 40dp bar. A 150-minute day raises the scale to 150, and an empty list
    // leaves goal or 1.
    val maxMin = (days.maxOfOrNull { it.minutes } ?: 0).coerceAtLeast(maxOf(goalMinutes, 1))
    Row(
        modifier = Modifier.fillMaxWidth().height(120.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        days.forEach { stat ->
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Bottom,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                DsText(
                    text = stat.minutes.toString(),
                    style = DsType.badge.copy(fontSize = DsType.sizeCaption, color = DsColor.textHelper),
                    maxLines = 1,
                )
                Spacer(Modifier.height(4.dp))
                // The ratio is clamped to 0..1, so no bar is taller than 80dp.
                val ratio = (stat.minutes.toFloat() / maxMin).coerceIn(0f, 1f)
                // 柱子至少 4dp 高，零记录也能看见
                val heightDp = (80.dp * ratio).coerceAtLeast(4.dp)
                val shape = androidx.compose.foundation.shape.RoundedCornerShape(
                    topStart = 6.dp, topEnd = 6.dp,
                )
                // A day turns success-coloured only when a positive goal is met; with a goal of 0
                // every bar stays primary even though the scale still uses 1.
                val color = when {
                    goalMinutes > 0 && stat.minutes >= goalMinutes -> DsColor.success
                    else -> DsColor.primary.copy(alpha = 0.65f)
                }
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(heightDp)
                        .clip(shape)
                        .background(color),
                )
                Spacer(Modifier.height(6.dp))
                // The label is the first letter of the English enum name of the weekday, so
                // Tuesday and Thursday both show T and Saturday and Sunday both show S.
                DsText(
                    text = stat.date.dayOfWeek.name.take(1),
                    style = DsType.badge.copy(fontSize = DsType.sizeCaption, color = DsColor.textPlaceholder),
                    maxLines = 1,
                )
            }
        }
    }
}

@androidx.compose.runtime.Composable
private fun StudySessionRow(session: FocusSession) {
    // The weighted left column takes the remaining width, leaving the minutes column at its
    // natural size on the right.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank subject, including whitespace only, is replaced by a fixed placeholder
                // title.
                DsText(
                    text = session.subject.ifBlank { "未命名专注" },
                    style = DsType.body.copy(fontWeight = FontWeight.W600),
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                )
                // The badge depends only on the completed flag: any session not marked completed
                // shows as interrupted.
                if (session.completed) {
                    DsBadge(text = "完成", kind = DsBadgeKind.Success)
                } else {
                    DsBadge(text = "中断", kind = DsBadgeKind.Warning)
                }
            }
            Spacer(Modifier.height(3.dp))
            // The secondary line shows the start time and the planned minutes; the actual minutes
            // appear separately on the right.
            DsText(
                text = "${StudyTime.formatDateTime(session.startedAt)} · 计划 ${session.plannedMinutes} 分钟",
                style = DsType.badge.copy(color = DsColor.textHelper),
                maxLines = 1,
            )
        }
        Spacer(Modifier.width(8.dp))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
            // The right-hand figure comes from actualMinutes(), which can differ from the planned
            // minutes shown on the left.
            DsText(
                text = session.actualMinutes().toString(),
                style = DsType.badge.copy(fontSize = 15.sp, color = DsColor.primary),
                maxLines = 1,
            )
            DsText(
                text = "分钟",
                style = DsType.badge.copy(fontSize = DsType.sizeCaption, color = DsColor.textPlaceholder),
                maxLines = 1,
            )
        }
    }
}

/**
 * Zero interruptions yields a fixed label; any other count is put into the text.
 * interruptionCount() is called once for the check and again for the text.
 */
fun FocusSession.interruptionsLabel(): String =
    if (interruptionCount() == 0) "无中断" else "中断 ${interruptionCount()} 次"

/**
 * Formatting is delegated entirely to StudyTime.formatShortDate.
 */
fun focusDayLabel(date: LocalDate): String =
    StudyTime.formatShortDate(date)
