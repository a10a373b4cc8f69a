/*
 * Applies an inspect result to page state, clearing the busy markers first. A result that is not
 * BackupResult.Inspected only posts its message as an error. Otherwise the matching row is rebuilt
 * through inspectedRow. The dialog state is then filled from the result and shown, and a notice
 * toned by the verified flag is posted.
 */
package com.cyrovio.schedule.compose.backupv2

import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.data.backup.BackupResult
import com.cyrovio.schedule.core.data.backup.BackupVault

// 校验结果合并回列表中的对应行，并弹 InspectDialog 展示清单。
internal suspend fun inspectSnapshotDone(result: BackupResult, snapshot: BackupSnapshotUi, busyName: MutableState<String?>, busyLabel: MutableState<String?>, pageMessage: MutableState<VaultMessage?>, rows: MutableState<List<BackupSnapshotUi>>, inspectState: MutableState<InspectDialogState?>, inspectVisible: MutableState<Boolean>) {
    busyName.value = null
    busyLabel.value = null
    val inspected = result as? BackupResult.Inspected
    if (inspected == null) {
        pageMessage.value = VaultMessage(result.message, VaultNoticeTone.Error)
        return
    }
    // When parse yields null, the rebuilt row keeps the UI createdAt and gets an empty hash.
    val parsed = BackupVault.parse(snapshot.name)
    val updated = inspectedRow(
        BackupVault.Snapshot(
            name = snapshot.name,
            createdAt = parsed?.createdAt ?: snapshot.createdAt,
            hash = parsed?.hash.orEmpty(),
        ),
        result,
    )
    // Replaces rows by name rather than index, so list order is kept and other rows are untouched.
    rows.value = rows.value.map { row ->
        if (row.name == snapshot.name) {
            updated
        } else {
            row
        }
    }
    inspectState.value = InspectDialogState(
        name = snapshot.name,
        verified = inspected.verified,
        manifest = inspected.manifest,
        message = inspected.message,
        entryCount = inspected.entryCount,
        totalBytes = inspected.totalBytes,
    )
    inspectVisible.value = true
    pageMessage.value = VaultMessage(inspected.message, if (inspected.verified) VaultNoticeTone.Success else VaultNoticeTone.Error)
}
