/*
 * Shows a modal dialog that reports a backup restore as two steps, checking and then writing,
 * using only the BackupProgressState the caller passes in. BackupProgressDialog draws a title, two
 * step chips from BackupPhaseSteps, and a body chosen by state.phase. It then adds an optional
 * policy capsule and exactly one action button. Nothing is remembered here, so every recomposition
 * rereads the state, and the caller moves the phases forward. Closing and cancelling are only
 * reported through onDismissRequest and onCancel; the dialog never changes the state itself.
 */
package com.cyrovio.schedule.compose.backupv2

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsDialogAction
import com.cyrovio.schedule.compose.uikit.DsDialogActionRole
import com.cyrovio.schedule.compose.uikit.DsDialogActions
import com.cyrovio.schedule.compose.uikit.DsDialogShell
import com.cyrovio.schedule.compose.uikit.DsRadius
import com.cyrovio.schedule.compose.uikit.DsShapes
import com.cyrovio.schedule.compose.uikit.DsSpinner
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.core.data.backup.BackupRestorePolicy

/**
 * Each branch of the action list below holds exactly one button, so the dialog always ends with a
 * single action. Which button appears depends on finished first and cancelEnabled second.
 */
@Composable
fun BackupProgressDialog(
    visible: Boolean,
    state: BackupProgressState,
    onDismissRequest: () -> Unit,
    onCancel: () -> Unit,
    onDismissFinished: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // An outside tap or back press is routed by phase. Once finished, it closes the dialog. During
    // VERIFYING, it becomes a cancel request. During APPLYING it is dropped, so writing cannot be
    // interrupted this way.
    DsDialogShell(
        visible = visible,
        onDismissRequest = {
            if (state.finished) {
                onDismissRequest()
            } else if (state.phase == BackupProgressPhase.VERIFYING) {
                onCancel()
            }
        },
        modifier = modifier,
        onDismissFinished = onDismissFinished,
        contentScrollable = false
    ) {
        // The title turns to the error colour only in ERROR. DONE keeps the normal title colour,
        // and the success shows through the badge and step chips instead.
        Text(
            text = state.phase.title,
            style = DsType.dialogTitle.copy(
                color = if (state.phase == BackupProgressPhase.ERROR) {
                    DsColor.errorText
                } else {
                    DsColor.textTitle
                },
                textAlign = TextAlign.Center
            ),
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(6.dp))
        // The snapshot name is capped at two lines with an ellipsis, so a long name cannot push
        // the buttons down inside the non-scrolling content.
        Text(
            text = state.snapshotName,
            style = DsType.dialogMessage.copy(textAlign = TextAlign.Center),
            modifier = Modifier.fillMaxWidth(),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        Spacer(Modifier.height(12.dp))
        BackupPhaseSteps(state)
        Spacer(Modifier.height(15.dp))
        when (state.phase) {
            BackupProgressPhase.VERIFYING -> VerifyingBody()
            BackupProgressPhase.APPLYING -> ApplyingBody(state)
            // DONE and ERROR share one body. The success flag switches the bar colour, the badge,
            // the count line and the message colour.
            BackupProgressPhase.DONE -> FinishedBody(state, success = true)
            BackupProgressPhase.ERROR -> FinishedBody(state, success = false)
        }
        // The policy capsule is only added when the state carries a policy; a null policy leaves
        // no gap.
        state.policy?.let { policy ->
            Spacer(Modifier.height(12.dp))
            PolicyCapsule(policy)
        }
        Spacer(Modifier.height(16.dp))
        // When finished, the close button takes the Confirm role only for DONE and Neutral for
        // ERROR, and calls the same onDismissRequest as an outside tap.
        val actions = if (state.finished) {
            listOf(
                DsDialogAction(
                    "关闭",
                    if (state.phase == BackupProgressPhase.DONE) {
                        DsDialogActionRole.Confirm
                    } else {
                        DsDialogActionRole.Neutral
                    },
                    onClick = onDismissRequest
                )
            )
        } else if (state.cancelEnabled) {
            listOf(
                DsDialogAction(
                    "取消",
                    DsDialogActionRole.Neutral,
                    onClick = onCancel
                )
            )
        } else {
            // 不可取消时展示禁用的取消按钮
            listOf(
                DsDialogAction(
                    "取消",
                    DsDialogActionRole.Neutral,
                    false,
                    {}
                )
            )
        }
        DsDialogActions(actions)
    }
}

/**
 * Checking has no known amount of work, so the bar gets no fraction and no state is read here.
 */
@Composable
private fun VerifyingBody() {
    // 无确定进度时用 indeterminate 条
    BackupProgressBar(fraction = null, error = false)
    Spacer(Modifier.height(12.dp))
    Text(
        text = "正在核对清单、条目大小与 SHA-256…",
        style = DsType.body.copy(textAlign = TextAlign.Center, color = DsColor.textBody),
        modifier = Modifier.fillMaxWidth()
    )
    Spacer(Modifier.height(6.dp))
    Text(
        text = "校验未通过时不会写入任何数据，本机现有内容保持不变。",
        style = DsType.dialogMessage.copy(textAlign = TextAlign.Center),
        modifier = Modifier.fillMaxWidth()
    )
}

@Composable
private fun ApplyingBody(state: BackupProgressState) {
    // progressFraction is passed through unchanged, and BackupProgressBar clamps it into range.
    BackupProgressBar(fraction = state.progressFraction, error = false)
    Spacer(Modifier.height(12.dp))
    // The total is shown only when it is positive, which avoids a text like "3 / 0". With 3
    // applied of 10 it shows both numbers; with a total of 0 it shows just the 3.
    val countText = if (state.totalEntries > 0) {
        "已写入 ${state.appliedEntries} / ${state.totalEntries} 项"
    } else {
        "已写入 ${state.appliedEntries} 项"
    }
    Text(
        text = countText,
        style = DsType.body.copy(textAlign = TextAlign.Center, color = DsColor.textTitle),
        modifier = Modifier.fillMaxWidth()
    )
    Spacer(Modifier.height(6.dp))
    Text(
        text = "恢复按条目逐条落盘，进度取自恢复日志。",
        style = DsType.dialogMessage.copy(textAlign = TextAlign.Center),
        modifier = Modifier.fillMaxWidth()
    )
    // Detail is shown only when it is non-null and not blank, so a string of spaces adds no empty
    // line.
    state.detail?.takeIf(String::isNotBlank)?.let { detail ->
        Spacer(Modifier.height(5.dp))
        Text(
            text = detail,
            style = DsType.dialogMessage.copy(textAlign = TextAlign.Center),
            modifier = Modifier.fillMaxWidth()
        )
    }
    Spacer(Modifier.height(8.dp))
    // A spinner and a warning sit side by side here, because this phase offers no working cancel.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        DsSpinner(modifier = Modifier.size(18.dp), color = DsColor.warning)
        Spacer(Modifier.width(6.dp))
        Text(
            text = "写入阶段不可取消，请保持应用在前台",
            style = DsType.dialogMessage.copy(color = DsColor.warningText),
            maxLines = 2,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Success forces the bar to full whatever progressFraction says. Failure keeps the last fraction
 * in the error colour, so the bar shows how far writing got before it stopped.
 */
@Composable
private fun FinishedBody(state: BackupProgressState, success: Boolean) {
    BackupProgressBar(
        fraction = if (success) 1f else state.progressFraction,
        error = !success
    )
    Spacer(Modifier.height(12.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        DsBadge(
            text = if (success) "已安全写入" else "未完成",
            kind = if (success) DsBadgeKind.Success else DsBadgeKind.Error
        )
    }
    Spacer(Modifier.height(10.dp))
    // The skipped count is added only when it is above zero. For example, 12 applied and 0 skipped
    // shows just the 12, while 12 and 2 shows both numbers.
    if (success) {
        Text(
            text = "写入 ${state.appliedEntries} 项" +
                if (state.skippedEntries > 0) " · 跳过 ${state.skippedEntries} 项" else "",
            style = DsType.body.copy(textAlign = TextAlign.Center, color = DsColor.textTitle),
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(6.dp))
    } else if (state.applyStarted) {
        Text(
            text = "已写入 ${state.appliedEntries} 项" +
                if (state.skippedEntries > 0) " · 跳过 ${state.skippedEntries} 项" else "",
            style = DsType.body.copy(textAlign = TextAlign.Center, color = DsColor.textTitle),
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(6.dp))
    }
    // The message is always shown. It uses the helper colour on success and the error colour on
    // failure.
    Text(
        text = state.message,
        style = DsType.dialogMessage.copy(
            textAlign = TextAlign.Center,
            color = if (success) DsColor.textHelper else DsColor.errorText
        ),
        modifier = Modifier.fillMaxWidth()
    )
    state.detail?.takeIf(String::isNotBlank)?.let { detail ->
        Spacer(Modifier.height(8.dp))
        Text(
            text = detail,
            style = DsType.dialogMessage.copy(textAlign = TextAlign.Center),
            modifier = Modifier.fillMaxWidth()
        )
    }
    // This extra note appears only for a failure that left failed entries, not for a failure
    // during checking.
    if (!success && state.failedEntries > 0) {
        Spacer(Modifier.height(8.dp))
        Text(
            text = "失败条目已记录在恢复日志中；在日志收尾前，引擎会阻止开始新的恢复。",
            style = DsType.dialogMessage.copy(textAlign = TextAlign.Center, color = DsColor.warningText),
            modifier = Modifier.fillMaxWidth()
        )
    }
}

/**
 * The outer row centres the capsule, while the inner row shrinks to fit the text, so the pill is
 * only as wide as its single line.
 */
@Composable
private fun PolicyCapsule(policy: BackupRestorePolicy) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        Row(
            modifier = Modifier
                .clip(DsShapes.pill)
                .background(DsColor.bgPress.copy(alpha = .55f))
                .padding(horizontal = 10.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "策略：${policy.label}",
                style = DsType.badge.copy(color = DsColor.textBody),
                maxLines = 1
            )
        }
    }
}

/**
 * The same shape and colours are used for both modes. The error flag only swaps the bar colour
 * from primary to error.
 */
@Composable
private fun BackupProgressBar(fraction: Float?, error: Boolean) {
    val color = if (error) DsColor.error else DsColor.primary
    val modifier = Modifier
        .fillMaxWidth()
        .height(6.dp)
        .clip(DsShapes.pill)
    // A null fraction selects the indeterminate overload. Any number selects the determinate one,
    // clamped to the range 0 to 1, so 1.2 draws as full and -0.1 as empty.
    if (fraction == null) {
        LinearProgressIndicator(
            modifier = modifier,
            color = color,
            trackColor = DsColor.bgPress
        )
    } else {
        LinearProgressIndicator(
            progress = { fraction.coerceIn(0f, 1f) },
            modifier = modifier,
            color = color,
            trackColor = DsColor.bgPress
        )
    }
}

/**
 * The phase is mapped to the state of each chip. Both when blocks are expressions, so a new phase
 * must be handled here before the code compiles.
 */
@Composable
private fun BackupPhaseSteps(state: BackupProgressState) {
    val validationState = when (state.phase) {
        BackupProgressPhase.VERIFYING -> BackupStepState.Active
        BackupProgressPhase.APPLYING,
        BackupProgressPhase.DONE -> BackupStepState.Done
        // ERROR is split on applyStarted. If writing had begun, checking shows Done and writing
        // shows Error. Otherwise checking shows Error and writing stays Idle, which matches the
        // counts logic in FinishedBody.
        BackupProgressPhase.ERROR -> {
            if (state.applyStarted) BackupStepState.Done else BackupStepState.Error
        }
    }
    val writeState = when (state.phase) {
        BackupProgressPhase.VERIFYING -> BackupStepState.Idle
        BackupProgressPhase.APPLYING -> BackupStepState.Active
        BackupProgressPhase.DONE -> BackupStepState.Done
        BackupProgressPhase.ERROR -> {
            if (state.applyStarted) BackupStepState.Error else BackupStepState.Idle
        }
    }

    // Both chips get weight 1f, so they split the row width equally whatever their labels are.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        BackupStepChip(
            number = "1",
            label = "校验",
            state = validationState,
            modifier = Modifier.weight(1f)
        )
        BackupStepChip(
            number = "2",
            label = "写入",
            state = writeState,
            modifier = Modifier.weight(1f)
        )
    }
}

/**
 * Background, text and border colours are each chosen by their own when block over the same four
 * states. A new state therefore needs an entry in all three.
 */
@Composable
private fun BackupStepChip(
    number: String,
    label: String,
    state: BackupStepState,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(DsRadius.xs)
    val background = when (state) {
        BackupStepState.Active -> DsColor.primarySoft
        BackupStepState.Done -> DsColor.successSoft
        BackupStepState.Idle -> DsColor.bgPress.copy(alpha = .45f)
        BackupStepState.Error -> DsColor.errorSoft
    }
    val foreground = when (state) {
        BackupStepState.Active -> DsColor.primary
        BackupStepState.Done -> DsColor.successText
        BackupStepState.Idle -> DsColor.textHelper
        BackupStepState.Error -> DsColor.errorText
    }
    val border = when (state) {
        BackupStepState.Active -> DsColor.primary
        BackupStepState.Done -> DsColor.success
        BackupStepState.Idle -> DsColor.border.copy(alpha = .55f)
        BackupStepState.Error -> DsColor.error
    }
    Box(
        modifier = modifier
            .height(30.dp)
            .clip(shape)
            .background(background)
            .border(1.dp, border, shape),
        contentAlignment = Alignment.Center
    ) {
        // A finished step replaces its number with a check mark. Every other state keeps the
        // number in front of the label.
        Text(
            text = if (state == BackupStepState.Done) "✓ $label" else "$number $label",
            style = DsType.badge.copy(color = foreground),
            maxLines = 1
        )
    }
}
