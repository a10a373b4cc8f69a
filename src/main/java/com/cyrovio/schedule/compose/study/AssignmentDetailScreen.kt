/*
 * Renders the detail page for one study assignment and turns each user action into a callback that
 * carries the assignment id, so the caller owns every change to the data. The screen reads the
 * assignment, the current time, its reminders and related materials, builds an AssignmentTracker
 * from them, and uses that tracker to enable or disable the status buttons. Text typed into the
 * step, score and feedback fields lives only in local Compose state and is cleared once a valid
 * entry has been handed to its callback. The file ends with small layout helpers: a pill-shaped
 * text field, a dot, a badge wrapper and two spacers.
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsRadius
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.core.data.study.AssignmentReminder
import com.cyrovio.schedule.core.data.study.AssignmentStatus
import com.cyrovio.schedule.core.data.study.AssignmentTracker
import com.cyrovio.schedule.core.data.study.StudyAssignment
import com.cyrovio.schedule.core.data.study.StudyMaterial
import com.cyrovio.schedule.core.data.study.StudyTime
import java.time.LocalDateTime

@Composable
fun AssignmentDetailScreen(
    state: StudyUiState,
    assignment: StudyAssignment?,
    now: LocalDateTime,
    reminders: List<AssignmentReminder> = emptyList(),
    relatedMaterials: List<StudyMaterial> = emptyList(),
    onBack: () -> Unit,
    onStatusChange: (assignmentId: String, to: AssignmentStatus) -> Unit,
    onStepToggle: (assignmentId: String, stepId: String) -> Unit,
    onAddStep: (assignmentId: String, label: String) -> Unit,
    onRemoveStep: (assignmentId: String, stepId: String) -> Unit,
    onProgressChange: (assignmentId: String, percent: Int) -> Unit,
    onGrade: (assignmentId: String, score: Double, feedback: String) -> Unit,
    onPostpone: (assignmentId: String, newDueAt: LocalDateTime) -> Unit,
    onOpenMaterial: (materialId: String) -> Unit,
    onRetry: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // These three field buffers are remembered with no keys, so they survive recomposition and
    // keep their text even if a different assignment is later passed in at the same composition
    // position.
    val stepInput = remember { mutableStateOf("") }
    val scoreInput = remember { mutableStateOf("") }
    val feedbackInput = remember { mutableStateOf("") }

    StudyPage(
        title = assignment?.title ?: "作业详情",
        subtitle = assignment?.courseName ?: "学习平台",
        badgeText = assignment?.status?.label,
        onBack = onBack,
        modifier = modifier,
    ) {
        // The gate gets a derived state: any non-Ready state from the caller is shown as is, and
        // Ready becomes Empty when there is no assignment to show.
        StudyStateGate(
            state = when {
                state != StudyUiState.Ready -> state
                // For example, Ready with a null assignment shows the "作业不存在" empty message
                // instead of the content.
                assignment == null -> StudyUiState.Empty
                else -> StudyUiState.Ready
            },
            emptyTitle = "作业不存在",
            emptyMessage = "这条作业可能已经被删除，返回列表看看其它作业。",
            onRetry = onRetry,
        ) {
            // Produces a non-null local for everything below; if the block is ever entered without
            // an assignment, it simply draws nothing.
            val target = assignment ?: return@StudyStateGate

            // The tracker is rebuilt only when the assignment or `now` changes; it wraps just this
            // one assignment and is used here only to answer the transition questions below.
            val tracker = remember(target, now) { AssignmentTracker(listOf(target), now) }
            // Computed once per composition and reused for the alert, the due-date metric tone and
            // the progress bar colour, so all three always agree.
            val overdue = target.isOverdue(now)
            val canStart = tracker.canTransition(target.status, AssignmentStatus.IN_PROGRESS)
            val canSubmit = tracker.canTransition(target.status, AssignmentStatus.SUBMITTED)
            val canGrade = tracker.canTransition(target.status, AssignmentStatus.GRADED)

            Column {
                // The alert and its spacer are emitted together, so a non-overdue assignment
                // leaves no gap at the top.
                if (overdue) {
                    StudyAlertRow(
                        level = StudyAlertLevel.Error,
                        title = "已经逾期",
                        message = "截止于 ${StudyTime.formatDateTime(target.dueAt)}，越拖越急，优先级已自动升档。",
                    )
                    Spacer(Modifier.height(12.dp))
                }

                // Percentages are truncated, not rounded: a completion of 0.376 becomes
                // (37.6).toInt() = 37. The score metric shows the normalized score or a dash, and
                // its caption shows the raw score truncated, so a raw 87.6 reads "原始 87"; with no
                // score the caption is null.
                StudyStatHeader(
                    title = target.title,
                    subtitle = target.detail.ifBlank { "还没有补充说明" },
                    badgeText = target.priority.label,
                    metrics = listOf(
                        StudyMetric(
                            label = "截止",
                            value = StudyTime.relativeDay(target.dueAt.toLocalDate(), now.toLocalDate()),
                            caption = StudyTime.formatDateTime(target.dueAt),
                            tone = if (overdue) StudyTone.Error else StudyTone.Primary,
                        ),
                        StudyMetric(
                            label = "完成度",
                            value = (target.completion() * 100).toInt().toString(),
                            unit = "%",
                            tone = StudyTone.Success,
                        ),
                        StudyMetric(
                            label = "预计用时",
                            value = StudyTime.duration(target.estimatedMinutes),
                            tone = StudyTone.Neutral,
                        ),
                        StudyMetric(
                            label = "成绩",
                            value = target.normalizedScore()?.toInt()?.toString() ?: "—",
                            caption = target.score?.let { "原始 ${it.toInt()}" },
                            tone = StudyTone.Info,
                        ),
                    ),
                )
                Spacer(Modifier.height(14.dp))

                // Uses the same completion fraction as the header metric, so bar and number stay
                // in step; the track turns to the error colour when the assignment is overdue.
                StudyProgressRow(
                    label = "完成进度",
                    trackingFraction = target.completion(),
                    track = if (overdue) DsColor.error else DsColor.primary,
                    valueText = "${(target.completion() * 100).toInt()}%",
                    height = 10.dp,
                )
                Spacer(Modifier.height(12.dp))

                StudySectionCard {
                    StudySubhead(
                        title = "可执行的动作",
                        subtitle = target.status.label,
                    )
                    Spacer(Modifier.height(10.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Start and submit follow the tracker's transition rules for the current
                        // status.
                        StudyActionButton(
                            label = "开始",
                            onClick = { onStatusChange(target.id, AssignmentStatus.IN_PROGRESS) },
                            enabled = canStart,
                        )
                        StudyActionButton(
                            label = "提交",
                            onClick = { onStatusChange(target.id, AssignmentStatus.SUBMITTED) },
                            enabled = canSubmit,
                        )
                        // Unlike the other status buttons, this one is enabled by a direct status
                        // check (submitted or graded), not by the tracker, and it sends the
                        // assignment back to IN_PROGRESS.
                        StudyActionButton(
                            label = "退回重做",
                            onClick = {
                                onStatusChange(target.id, AssignmentStatus.IN_PROGRESS)
                            },
                            enabled = target.status == AssignmentStatus.SUBMITTED ||
                                target.status == AssignmentStatus.GRADED,
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // No enabled flag is passed. Each tap asks the caller to move the due time
                        // exactly one day later at the same clock time, based on the due time this
                        // composition was drawn with.
                        StudyActionButton(
                            label = "顺延一天",
                            onClick = { onPostpone(target.id, target.dueAt.plusDays(1)) },
                        )
                        // Marked destructive and gated by the tracker like the other transitions.
                        StudyActionButton(
                            label = "取消作业",
                            onClick = { onStatusChange(target.id, AssignmentStatus.CANCELLED) },
                            enabled = tracker.canTransition(target.status, AssignmentStatus.CANCELLED),
                            destructive = true,
                        )
                    }
                    // The hint shows whenever grading is not allowed, which covers every status
                    // the tracker rejects for GRADED, not only those before submission.
                    if (!canGrade) {
                        Spacer(Modifier.height(8.dp))
                        StudyCaption(
                            text = "批改只在「已提交」之后可用——先提交再录入成绩。",
                        )
                    }
                }
                Spacer(Modifier.height(14.dp))

                // The subtitle counts finished steps against all steps, e.g. two of five done
                // reads "2/5".
                StudySectionCard {
                    StudySubhead(
                        title = "完成步骤",
                        subtitle = "${target.steps.count { it.done }}/${target.steps.size}",
                    )
                    Spacer(Modifier.height(4.dp))
                    if (target.steps.isEmpty()) {
                        StudyCaption(
                            text = "还没有拆分步骤：把大作业拆成三到五步会更容易推进。",
                        )
                    } else {
                        // Each row toggles by step id, so the caller decides the new done state;
                        // the row's checked value only reflects the data it was given.
                        target.steps.forEach { step ->
                            StudyCheckItemRow(
                                title = step.label,
                                checked = step.done,
                                onCheckedChange = { onStepToggle(target.id, step.id) },
                                detail = step.note,
                            )
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        StudyInlineField(
                            value = stepInput.value,
                            onValueChange = { stepInput.value = it },
                            placeholder = "添加一个步骤",
                            modifier = Modifier.weight(1f),
                        )
                        Spacer(Modifier.width(8.dp))
                        // The button is disabled while the input is blank, and the click checks
                        // again before sending. The label is trimmed first, so "  Read ch.3 " is
                        // sent as "Read ch.3", and the field is cleared only after a send.
                        StudyActionButton(
                            label = "添加",
                            onClick = {
                                if (stepInput.value.isNotBlank()) {
                                    onAddStep(target.id, stepInput.value.trim())
                                    stepInput.value = ""
                                }
                            },
                            enabled = stepInput.value.isNotBlank(),
                        )
                    }
                    if (target.steps.isNotEmpty()) {
                        Spacer(Modifier.height(6.dp))
                        StudyCaption(
                            text = "长按步骤可在列表里删除（由宿主实现），这里先提供逐条勾选。",
                        )
                    }
                }
                Spacer(Modifier.height(14.dp))

                // Manual progress is shown and set apart from the computed completion above; this
                // block only reads progressPercent and reports a chosen value.
                StudySectionCard {
                    StudySubhead(
                        title = "手工进度",
                        subtitle = "${target.progressPercent}%",
                    )
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Only these five values can be picked. A chip is highlighted only on an
                        // exact match, so a stored 40 highlights none of them.
                        listOf(0, 25, 50, 75, 100).forEach { percent ->
                            val selected = target.progressPercent == percent
                            Box(
                                modifier = Modifier
                                    .padding(end = 8.dp)
                                    .clip(RoundedCornerShape(DsRadius.pill))
                                    .background(
                                        if (selected) DsColor.primarySoft else DsColor.glass,
                                    )
                                    .border(
                                        1.dp,
                                        if (selected) DsColor.primary else DsColor.glassBorder,
                                        RoundedCornerShape(DsRadius.pill),
                                    )
                                    .clickable { onProgressChange(target.id, percent) }
                                    .padding(horizontal = 12.dp, vertical = 6.dp),
                            ) {
                                DsText(
                                    text = "$percent%",
                                    style = DsType.badge.copy(
                                        color = if (selected) DsColor.primary else DsColor.textHelper,
                                    ),
                                    maxLines = 1,
                                )
                            }
                        }
                    }
                }
                Spacer(Modifier.height(14.dp))

                // Grading needs both a parsable score and a status the tracker allows to become
                // GRADED.
                StudySectionCard {
                    StudySubhead(title = "录入成绩")
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The number keyboard is only an input hint, so any text can still reach
                        // scoreInput; that is why the button parses it again.
                        StudyInlineField(
                            value = scoreInput.value,
                            onValueChange = { scoreInput.value = it },
                            placeholder = "分数",
                            modifier = Modifier.weight(1f),
                            keyboardType = KeyboardType.Number,
                        )
                        Spacer(Modifier.width(8.dp))
                        StudyActionButton(
                            label = "保存成绩",
                            onClick = {
                                scoreInput.value.toDoubleOrNull()?.let { value ->
                                    onGrade(target.id, value, feedbackInput.value)
                                    scoreInput.value = ""
                                    feedbackInput.value = ""
                                }
                            },
                            enabled = scoreInput.value.toDoubleOrNull() != null && canGrade,
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    StudyInlineField(
                        value = feedbackInput.value,
                        onValueChange = { feedbackInput.value = it },
                        placeholder = "评语（可选）",
                    )
                }
                Spacer(Modifier.height(14.dp))

                // Each optional section carries its trailing spacer inside its own condition, so a
                // hidden section leaves no extra gap.
                if (reminders.isNotEmpty()) {
                    StudySectionCard {
                        StudySubhead(
                            title = "截止提醒",
                            subtitle = "${reminders.size} 条",
                        )
                        Spacer(Modifier.height(6.dp))
                        // An overdue reminder is labelled as overdue and drawn in error text; any
                        // other reminder is labelled with its lead time, e.g. "提前" plus the
                        // formatted lead minutes.
                        reminders.forEach { reminder ->
                            StudyKeyValueRow(
                                key = if (reminder.overdue) "已逾期" else "提前 ${StudyTime.duration(reminder.leadMinutes)}",
                                value = StudyTime.formatDateTime(reminder.fireAt),
                                valueColor = if (reminder.overdue) DsColor.errorText else DsColor.textTitle,
                            )
                        }
                    }
                    Spacer(Modifier.height(14.dp))
                }

                if (relatedMaterials.isNotEmpty()) {
                    StudySectionCard {
                        StudySubhead(
                            title = "相关资料",
                            subtitle = "${relatedMaterials.size} 份",
                        )
                        Spacer(Modifier.height(6.dp))
                        // A divider goes before every row except the first, so n materials get n -
                        // 1 dividers. A blank course name falls back to the material's kind label.
                        relatedMaterials.forEachIndexed { index, material ->
                            if (index != 0) StudyThinDivider()
                            StudyListRow(
                                title = material.title,
                                badge = material.kind.label,
                                subtitle = material.courseName.ifBlank { material.kind.label },
                                onClick = { onOpenMaterial(material.id) },
                            )
                        }
                    }
                    Spacer(Modifier.height(14.dp))
                }

                // The tag card appears only when the assignment has at least one tag.
                if (target.tags.isNotEmpty()) {
                    StudySectionCard {
                        StudySubhead(title = "标签")
                        Spacer(Modifier.height(8.dp))
                        StudyTagRow(tags = target.tags)
                    }
                    Spacer(Modifier.height(14.dp))
                }

                StudySectionCard {
                    StudySubhead(title = "时间线")
                    Spacer(Modifier.height(8.dp))
                    StudyKeyValueRow(
                        key = "创建",
                        value = StudyTime.formatDateTime(target.createdAt),
                    )
                    StudyKeyValueRow(
                        key = "最近更新",
                        value = StudyTime.formatDateTime(target.updatedAt),
                    )
                    // Submission time shows a "not yet submitted" text when submittedAt is null,
                    // and the feedback row appears only when the stored feedback is not blank.
                    StudyKeyValueRow(
                        key = "提交时间",
                        value = target.submittedAt?.let { StudyTime.formatDateTime(it) } ?: "尚未提交",
                    )
                    if (target.feedback.isNotBlank()) {
                        StudyKeyValueRow(
                            key = "评语",
                            value = target.feedback,
                        )
                    }
                }
            }
        }
    }
}

/**
 * A single-line pill-shaped input with a drawn placeholder. The text and its changes are fully
 * owned by the caller through value and onValueChange.
 */
@Composable
fun StudyInlineField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(DsRadius.pill))
            .background(DsColor.inputBg)
            .border(1.dp, DsColor.border, RoundedCornerShape(DsRadius.pill))
            .padding(horizontal = 14.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The placeholder is drawn only while the value is empty. Because it sits in the Row ahead
        // of the field, it takes its own width and the field fills the rest.
        if (value.isEmpty()) {
            DsText(
                text = placeholder,
                style = DsType.input.copy(color = DsColor.textPlaceholder, fontSize = 14.sp),
                maxLines = 1,
            )
        }
        // The cursor uses the primary colour. keyboardType is passed through, so callers such as
        // the score entry can ask for a numeric keyboard.
        androidx.compose.foundation.text.BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = DsType.input.copy(fontSize = 14.sp),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            singleLine = true,
            cursorBrush = androidx.compose.ui.graphics.SolidColor(DsColor.primary),
        )
    }
}

/**
 * The 50 here is a percentage of the corner size, so the square box of the given size is clipped
 * to a circle.
 */
@Composable
fun StudyDot(color: androidx.compose.ui.graphics.Color, size: Dp = 8.dp) {
    Box(
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(50))
            .background(color),
    )
}

/**
 * Passes text and kind straight to DsBadge; the kind defaults to Neutral.
 */
@Composable
fun StudyInlineBadge(
    text: String,
    kind: DsBadgeKind = DsBadgeKind.Neutral,
) {
    DsBadge(text = text, kind = kind)
}

/**
 * A horizontal gap of the given width, 8.dp by default; StudyVGap below is the vertical
 * counterpart.
 */
@Composable
fun StudyGap(width: Dp = 8.dp) {
    Spacer(Modifier.width(width))
}

@Composable
fun StudyVGap(height: Dp = 8.dp) {
    Spacer(Modifier.height(height))
}
