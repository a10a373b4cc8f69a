package com.cyrovio.schedule.compose.backupv2

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsDialogAction
import com.cyrovio.schedule.compose.uikit.DsDialogActionRole
import com.cyrovio.schedule.compose.uikit.DsDialogActions
import com.cyrovio.schedule.compose.uikit.DsDialogShell
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.core.data.backup.BackupRestorePolicy

/**
 * Label/value row. The label is fixed at 54dp and one line, so values line up across rows. The
 * value takes the remaining width and is cut to two lines with an ellipsis.
 */
@Composable
private fun InspectLine(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            label,
            modifier = Modifier.width(54.dp),
            style = DsType.rowDesc.copy(color = DsColor.textHelper),
            maxLines = 1,
        )
        Text(
            value,
            modifier = Modifier.weight(1f),
            style = DsType.rowDesc.copy(color = DsColor.textBody),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Restore-policy picker. The highlight comes only from selected, so the caller must feed onSelect
 * back into selected or taps will show no change.
 */
@Composable
private fun BackupPolicyDialog(
    visible: Boolean,
    snapshot: BackupSnapshotUi?,
    selected: BackupRestorePolicy,
    blockedByJournal: Boolean,
    onSelect: (BackupRestorePolicy) -> Unit,
    onConfirm: () -> Unit,
    onDismissRequest: () -> Unit,
    onDismissFinished: () -> Unit,
) {
    // Returning before the shell means nothing is composed for a null snapshot, so neither dismiss
    // callback can fire until a snapshot is present.
    snapshot ?: return
    DsDialogShell(
        visible = visible,
        onDismissRequest = onDismissRequest,
        onDismissFinished = onDismissFinished,
        dismissOnClickOutside = false,
    ) {
        Text(
            "恢复备份",
            modifier = Modifier.fillMaxWidth(),
            style = DsType.dialogTitle.copy(textAlign = TextAlign.Center),
        )
        Spacer(Modifier.height(6.dp))
        Text(
            snapshot.name,
            modifier = Modifier.fillMaxWidth(),
            style = DsType.dialogMessage.copy(textAlign = TextAlign.Center),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(12.dp))
        PolicyOption(
            label = BackupRestorePolicy.OVERWRITE.label,
            description = "归档中的偏好键与文件覆盖本机同名内容；归档里没有的数据保持不变。",
            selected = selected == BackupRestorePolicy.OVERWRITE,
            onClick = remember(onSelect) { { onSelect(BackupRestorePolicy.OVERWRITE) } },
        )
        Spacer(Modifier.height(8.dp))
        PolicyOption(
            label = BackupRestorePolicy.SKIP_EXISTING.label,
            description = "只写入本机没有的偏好键与文件；已有内容一律保持原样。",
            selected = selected == BackupRestorePolicy.SKIP_EXISTING,
            onClick = remember(onSelect) { { onSelect(BackupRestorePolicy.SKIP_EXISTING) } },
        )
        Spacer(Modifier.height(10.dp))
        Text("恢复只增不删：不会删除本机现有数据。", style = DsType.dialogMessage, modifier = Modifier.fillMaxWidth())
        // Only CORRUPT snapshots get this warning; every other status shows no extra line.
        if (snapshot.status == BackupSnapshotStatus.CORRUPT) {
            Spacer(Modifier.height(6.dp))
            Text(
                "该快照上次校验未通过；开始前会再次校验，校验失败不会写入任何数据。",
                style = DsType.dialogMessage.copy(color = DsColor.warningText),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        if (blockedByJournal) {
            Spacer(Modifier.height(6.dp))
            Text(
                "本机存在未完成的恢复日志，恢复已被引擎阻止。",
                style = DsType.dialogMessage.copy(color = DsColor.errorText),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Spacer(Modifier.height(18.dp))
        // The confirm action stays disabled while an unfinished restore journal blocks the engine.
        DsDialogActions(
            listOf(
                DsDialogAction("取消", DsDialogActionRole.Neutral, onClick = onDismissRequest),
                DsDialogAction("开始恢复", DsDialogActionRole.Confirm, enabled = !blockedByJournal, onClick = onConfirm),
            ),
        )
    }
}
