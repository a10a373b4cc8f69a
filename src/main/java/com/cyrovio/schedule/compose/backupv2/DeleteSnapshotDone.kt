/*
 * Applies a finished delete to page state: the busy markers are cleared in both outcomes, then the
 * row is dropped or an error notice is shown.
 */
package com.cyrovio.schedule.compose.backupv2

import androidx.compose.runtime.MutableState

// delete 成功后按 name 从列表移除对应行，不重新扫描目录。
private suspend fun deleteSnapshotDone(deleted: Boolean, snapshot: BackupSnapshotUi, busyName: MutableState<String?>, busyLabel: MutableState<String?>, rows: MutableState<List<BackupSnapshotUi>>, pageMessage: MutableState<VaultMessage?>) {
    busyName.value = null
    busyLabel.value = null
    if (deleted) {
        // Matches by name, so every row with that name is removed, including duplicates.
        rows.value = rows.value.filter { row -> row.name != snapshot.name }
        pageMessage.value = VaultMessage("已删除备份「${snapshot.name}」。", VaultNoticeTone.Success)
    } else {
        pageMessage.value = VaultMessage("删除失败：备份「${snapshot.name}」不存在或无法删除。", VaultNoticeTone.Error)
    }
}
