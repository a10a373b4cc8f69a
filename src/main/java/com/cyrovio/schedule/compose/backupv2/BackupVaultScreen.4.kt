package com.cyrovio.schedule.compose.backupv2

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.cyrovio.schedule.core.data.backup.BackupFs
import com.cyrovio.schedule.core.data.backup.BackupMeta
import com.cyrovio.schedule.core.data.backup.BackupResume
import com.cyrovio.schedule.core.data.backup.BackupSnapshot
import com.cyrovio.schedule.core.data.backup.DirectoryBackupFs
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Exports a snapshot unless another vault operation is running, then refreshes the list.
private fun startExport(
    scope: CoroutineScope,
    exporting: MutableState<Boolean>,
    busyName: MutableState<String?>,
    listLoading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    progress: MutableState<BackupProgressState?>,
    pageMessage: MutableState<VaultMessage?>,
    fs: BackupFs?,
    fallbackFs: Lazy<DirectoryBackupFs>,
    meta: BackupMeta,
    currentOnExport: State<() -> BackupSnapshot>,
    auditState: MutableState<SecretsAuditState?>,
    listError: MutableState<String?>,
    rows: MutableState<List<BackupSnapshotUi>>,
    resumeState: MutableState<BackupResume?>,
) {
    // The lock is checked and the flag set before launching, so a second tap arriving before the
    // coroutine starts is rejected.
    if (currentlyLocked(exporting, busyName, listLoading, refreshing, progress)) return
    exporting.value = true
    pageMessage.value = null
    scope.launch {
        val activeFs = try {
            withContext(Dispatchers.IO) { resolveFs(fs, fallbackFs) }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the generic catch below cannot swallow it and keep a
            // cancelled coroutine running.
            throw e
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { showFsError(e, exporting, pageMessage) }
            return@launch
        }
        val outcome = withContext(Dispatchers.IO) { exportOutcome(activeFs, meta, currentOnExport) }
        // The outcome is applied before the refresh, so the export result shows even when the
        // refresh is slow or fails.
        withContext(Dispatchers.Main) { applyExportOutcome(outcome, exporting, auditState, pageMessage) }
        // A failed refresh after a finished export is ignored.
        try {
            refreshVault(listLoading, listError, fs, fallbackFs, rows, currentOnExport, resumeState, auditState, false)
        } catch (e: CancellationException) {
            // Cancellation still propagates here even though other refresh failures are ignored.
            throw e
        } catch (e: Exception) {
        }
    }
}

// Verifies a snapshot unless another vault operation is running and shows the result.
private fun inspectSnapshot(
    scope: CoroutineScope,
    exporting: MutableState<Boolean>,
    busyName: MutableState<String?>,
    listLoading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    progress: MutableState<BackupProgressState?>,
    busyLabel: MutableState<String?>,
    fs: BackupFs?,
    fallbackFs: Lazy<DirectoryBackupFs>,
    pageMessage: MutableState<VaultMessage?>,
    rows: MutableState<List<BackupSnapshotUi>>,
    inspectState: MutableState<InspectDialogState?>,
    inspectVisible: MutableState<Boolean>,
    ui: BackupSnapshotUi,
) {
    if (currentlyLocked(exporting, busyName, listLoading, refreshing, progress)) return
    // Setting busyName here, before launch, makes the lock cover the whole inspection.
    busyName.value = ui.name
    busyLabel.value = "正在校验…"
    scope.launch {
        try {
            // Resolving the file system sits inside the same try as the inspection, so its failure
            // is reported through showInspectError.
            val activeFs = withContext(Dispatchers.IO) { resolveFs(fs, fallbackFs) }
            val result = withContext(Dispatchers.IO) { inspectBackup(activeFs, ui) }
            withContext(Dispatchers.Main) {
                applyInspectResult(result, ui, busyName, busyLabel, pageMessage, rows, inspectState, inspectVisible)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { showInspectError(e, busyName, busyLabel, pageMessage) }
        }
    }
}
