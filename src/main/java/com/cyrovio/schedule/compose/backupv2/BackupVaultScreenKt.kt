package com.cyrovio.schedule.compose.backupv2

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.cyrovio.schedule.core.data.backup.BackupFs
import com.cyrovio.schedule.core.data.backup.BackupRestorePolicy
import com.cyrovio.schedule.core.data.backup.BackupResume
import com.cyrovio.schedule.core.data.backup.BackupSnapshot
import com.cyrovio.schedule.core.data.backup.DirectoryBackupFs
import java.util.concurrent.CancellationException
import kotlin.Lazy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Deletes a snapshot off the main thread, updates the list on the main thread,
// then reloads the vault. Ignored while another operation holds the lock.
private fun deleteSnapshot(
    scope: CoroutineScope,
    exporting: MutableState<Boolean>,
    busyName: MutableState<String?>,
    listLoading: MutableState<Boolean>,
    restoring: MutableState<Boolean>,
    progress: MutableState<BackupProgressState>,
    busyLabel: MutableState<String?>,
    fs: BackupFs,
    fallbackFs: Lazy<DirectoryBackupFs>,
    rows: MutableState<List<BackupSnapshotUi>>,
    pageMessage: MutableState<VaultMessage?>,
    listError: MutableState<String?>,
    currentOnExport: State<() -> BackupSnapshot>,
    resumeState: MutableState<BackupResume?>,
    auditState: MutableState<SecretsAuditState>,
    snapshot: BackupSnapshotUi,
) {
    if (currentlyLocked(exporting, busyName, listLoading, restoring, progress)) return
    // Set before launching so the lock check rejects other actions until this delete clears it.
    busyName.value = snapshot.name
    busyLabel.value = "正在删除…"
    scope.launch {
        try {
            val deleted = withContext(Dispatchers.IO) {
                // `||` short-circuits, so the fallback store is tried only when the primary delete
                // returns false, and the lazy fallback is created only then.
                fs.delete(snapshot.name) || fallbackFs.value.delete(snapshot.name)
            }
            withContext(Dispatchers.Main) {
                busyName.value = null
                busyLabel.value = null
                if (deleted) {
                    // Dropping the row locally makes it disappear before the reload finishes.
                    rows.value = rows.value.filterNot { it.name == snapshot.name }
                    pageMessage.value = VaultMessage("已删除快照", isError = false)
                } else {
                    pageMessage.value = VaultMessage("删除失败", isError = true)
                }
            }
            refreshVault(listLoading, listError, fs, fallbackFs, rows, currentOnExport, resumeState, auditState, false)
        } catch (e: CancellationException) {
            // Rethrown so cancelling the scope stops the coroutine instead of showing a delete
            // failure.
            throw e
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                // Busy state is cleared on this path too, or the vault would stay locked after an
                // error.
                busyName.value = null
                busyLabel.value = null
                pageMessage.value = VaultMessage("删除失败：${e.message}", isError = true)
            }
        }
    }
}

// Opens the restore confirmation for a snapshot, defaulting to skipping existing data.
private fun openRestore(
    exporting: MutableState<Boolean>,
    busyName: MutableState<String?>,
    listLoading: MutableState<Boolean>,
    restoring: MutableState<Boolean>,
    progress: MutableState<BackupProgressState>,
    restoreTarget: MutableState<BackupSnapshotUi?>,
    restorePolicy: MutableState<BackupRestorePolicy>,
    showRestoreDialog: MutableState<Boolean>,
    snapshot: BackupSnapshotUi,
) {
    if (currentlyLocked(exporting, busyName, listLoading, restoring, progress)) return
    restoreTarget.value = snapshot
    // Reset on every open so a policy chosen for an earlier snapshot does not carry over.
    restorePolicy.value = BackupRestorePolicy.SKIP_EXISTING
    showRestoreDialog.value = true
}
