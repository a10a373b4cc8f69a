package com.cyrovio.schedule.compose.backupv2

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsShapes
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.core.data.backup.BackupEntryKind
import com.cyrovio.schedule.core.data.backup.BackupRestorePolicy
import com.cyrovio.schedule.core.data.backup.BackupRestoreTarget
import com.cyrovio.schedule.core.data.backup.BackupResult
import com.cyrovio.schedule.core.data.backup.BackupResume
import com.cyrovio.schedule.core.data.backup.BackupSecrets
import com.cyrovio.schedule.core.data.backup.BackupSnapshot
import com.cyrovio.schedule.core.data.backup.BackupVault

/**
 * 带色调的提示卡片：背景与强调色由 tone 决定，标题最多两行，正文最多八行。
 */
@Composable
private fun VaultNotice(
    title: String,
    body: String,
    tone: VaultNoticeTone,
    modifier: Modifier = Modifier,
) {
    // Both when blocks and noticeTitle are exhaustive over VaultNoticeTone, so a new tone must be
    // mapped in all three.
    val background = when (tone) {
        VaultNoticeTone.Info -> DsColor.infoSoft
        VaultNoticeTone.Success -> DsColor.successSoft
        VaultNoticeTone.Warning -> DsColor.warningSoft
        VaultNoticeTone.Error -> DsColor.errorSoft
    }
    val accent = when (tone) {
        VaultNoticeTone.Info -> DsColor.info
        VaultNoticeTone.Success -> DsColor.successText
        VaultNoticeTone.Warning -> DsColor.warningText
        VaultNoticeTone.Error -> DsColor.errorText
    }
    // The border uses the accent at 55% alpha so it reads softer than the accent-coloured title
    // text.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(DsShapes.input)
            .background(background)
            .border(1.dp, accent.copy(alpha = 0.55f), DsShapes.input)
            .padding(14.dp),
    ) {
        Column {
            // The title has no overflow setting, so text beyond two lines is clipped without an
            // ellipsis.
            Text(title, style = DsType.rowTitle.copy(color = accent), maxLines = 2)
            Spacer(Modifier.height(4.dp))
            Text(
                body,
                style = DsType.rowDesc.copy(color = DsColor.textBody),
                overflow = TextOverflow.Ellipsis,
                maxLines = 8,
            )
        }
    }
}

/**
 * 按标签聚合偏好键的密钥审计结果，高频标签靠前，同频按标签排序。
 */
private fun auditOf(snapshot: BackupSnapshot): SecretsAuditSummary {
    val details = BackupSecrets.auditDetails(snapshot.preferences.keys)
    // Labels [a, b, a, c, b, a] become [(a,3), (b,2), (c,1)]. Equal counts are ordered by label,
    // so the list order is stable across snapshots.
    val byLabel = details.groupingBy { it.label }.eachCount().toList()
        .sortedWith(compareByDescending<Pair<String, Int>> { it.second }.thenBy { it.first })
    // The total is details.size, which equals the sum of the per-label counts.
    return SecretsAuditSummary(details.size, byLabel)
}

private fun kindLabel(kind: BackupEntryKind): String = when (kind) {
    BackupEntryKind.PREFERENCES -> "偏好"
    BackupEntryKind.FILE -> "文件"
    BackupEntryKind.META -> "元数据"
}

/**
 * 将诊断结果映射为列表行；非诊断结果记为未知状态。
 */
private fun inspectedRow(
    snapshot: BackupVault.Snapshot,
    result: BackupResult,
): BackupSnapshotUi {
    // Any result other than Inspected still yields a row marked inspected, with UNKNOWN status,
    // zero counts and the result's message as summary.
    val inspected = result as? BackupResult.Inspected
    val manifest = inspected?.manifest
    return BackupSnapshotUi(
        name = snapshot.name,
        createdAt = manifest?.createdAt ?: snapshot.createdAt,
        status = when {
            // The null check must come first so that verified is read only on a real Inspected
            // result.
            inspected == null -> BackupSnapshotStatus.UNKNOWN
            inspected.verified -> BackupSnapshotStatus.VERIFIED
            else -> BackupSnapshotStatus.CORRUPT
        },
        entryCount = inspected?.entryCount ?: 0,
        totalBytes = inspected?.totalBytes ?: 0L,
        secretsRedactedCount = manifest?.secretsRedactedCount ?: 0,
        manifest = manifest,
        summary = result.message,
        inspected = true,
    )
}

private fun noticeTitle(tone: VaultNoticeTone): String = when (tone) {
    VaultNoticeTone.Info -> "提示"
    VaultNoticeTone.Success -> "操作成功"
    VaultNoticeTone.Warning -> "需要注意"
    VaultNoticeTone.Error -> "操作未完成"
}

/** 取可展示的错误文本，优先异常自身消息，消息为空白时退回异常类名。 */
private fun messageOf(error: Throwable): String =
    error.message?.takeIf { it.isNotBlank() } ?: error::class.java.simpleName

// Accessors for the delegated state held by BackupVaultScreen.
private fun backupVaultScreenLambda1(
    readSnapshot: State<() -> BackupSnapshot>,
): () -> BackupSnapshot = readSnapshot.value
/**
 * Each accessor reads .value when it is called, so it returns the lambda currently held rather
 * than one captured earlier.
 */
private fun backupVaultScreenLambda2(
    readLocationTarget: State<() -> BackupRestoreTarget>,
): () -> BackupRestoreTarget = readLocationTarget.value
private fun backupVaultScreenLambda3(
    onBack: State<() -> Unit>,
): () -> Unit = onBack.value
/**
 * Each setter writes through the MutableState, so composables reading that state recompose with
 * the new value.
 */
private fun backupVaultScreenLambda8(
    snapshots: MutableState<List<BackupSnapshotUi>>,
    it: List<BackupSnapshotUi>,
) { snapshots.value = it }
private fun backupVaultScreenLambda14(
    durableName: MutableState<String?>,
    it: String,
) { durableName.value = it }
private fun backupVaultScreenLambda17(
    secretsAudit: MutableState<SecretsAuditState>,
    it: SecretsAuditState,
) { secretsAudit.value = it }
private fun backupVaultScreenLambda20(
    resume: MutableState<BackupResume?>,
    it: BackupResume?,
) { resume.value = it }
private fun backupVaultScreenLambda26(
    writtenName: MutableState<String?>,
    it: String?,
) { writtenName.value = it }
private fun backupVaultScreenLambda29(
    confirmDeleteName: MutableState<String?>,
    it: String?,
) { confirmDeleteName.value = it }
private fun backupVaultScreenLambda32(
    message: MutableState<VaultMessage?>,
    it: VaultMessage?,
) { message.value = it }
private fun backupVaultScreenLambda35(
    inspectDialog: MutableState<InspectDialogState>,
    it: InspectDialogState,
) { inspectDialog.value = it }
private fun backupVaultScreenLambda41(
    selectedRow: MutableState<BackupSnapshotUi?>,
    it: BackupSnapshotUi?,
) { selectedRow.value = it }
private fun backupVaultScreenLambda47(
    pendingRow: MutableState<BackupSnapshotUi?>,
    it: BackupSnapshotUi?,
) { pendingRow.value = it }
private fun backupVaultScreenLambda53(
    restorePolicy: MutableState<BackupRestorePolicy>,
    it: BackupRestorePolicy,
) { restorePolicy.value = it }
