package com.cyrovio.schedule.compose.backupv2

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.cyrovio.schedule.core.data.backup.BackupFs
import com.cyrovio.schedule.core.data.backup.BackupRestorePolicy
import com.cyrovio.schedule.core.data.backup.BackupRestoreTarget
import com.cyrovio.schedule.core.data.backup.BackupResult
import com.cyrovio.schedule.core.data.backup.BackupResume
import com.cyrovio.schedule.core.data.backup.BackupSnapshot
import com.cyrovio.schedule.core.data.backup.DirectoryBackupFs
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Starts a restore: checks the page lock, resets the page state and launches the restore coroutine,
// which verifies the snapshot, restores it into the current target and then refreshes the list.
private fun startRestore(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    busyLabel: MutableState<String?>,
    listLoading: MutableState<Boolean>,
    restoring: MutableState<Boolean>,
    progressState: MutableState<BackupProgressState>,
    confirmVisible: MutableState<Boolean>,
    pageMessage: MutableState<VaultMessage?>,
    restoreJob: MutableState<Job?>,
    fs: BackupFs,
    fallbackFs: Lazy<DirectoryBackupFs>,
    resumeState: MutableState<BackupResume?>,
    currentOnRestore: State<() -> BackupRestoreTarget>,
    currentOnRestoreApplied: State<() -> Unit>,
    listError: MutableState<String?>,
    rows: MutableState<List<BackupSnapshotUi>>,
    currentOnExport: State<() -> BackupSnapshot>,
    auditState: MutableState<SecretsAuditState>,
    snapshot: BackupSnapshotUi,
    policy: BackupRestorePolicy,
) {
    // When the page is locked, return without touching any state.
    if (currentlyLocked(busy, busyLabel, listLoading, restoring, progressState)) return
    confirmVisible.value = false
    pageMessage.value = null
    progressState.value = BackupProgressState(
        phase = BackupProgressPhase.VERIFYING,
        snapshotName = snapshot.name,
        restorePolicy = policy,
        totalEntries = snapshot.entryCount,
        message = "正在校验快照…",
    )
    restoring.value = true
    // Cancel any earlier restore before replacing the handle, so two restores never run against
    // the same target.
    restoreJob.value?.cancel()
    restoreJob.value = scope.launch {
        try {
            val fsRef = withContext(Dispatchers.IO) {
                // The availability check may touch storage, so it runs on IO. The fallback is
                // lazy, so it is only built when the primary store is unavailable.
                if (fs.isAvailable()) fs else fallbackFs.value
            }
            val journal = withContext(Dispatchers.IO) { fsRef.readResume() }
            // 存在未完成的恢复时不再开始新的恢复
            if (journal != null && journal.unfinished) {
                withContext(Dispatchers.Main) {
                    resumeState.value = journal
                    // The journal is exposed through resumeState so the page can offer to resume
                    // it.
                    progressState.value = progressState.value.copy(phase = BackupProgressPhase.FAILED)
                    pageMessage.value = VaultMessage.unfinishedRestore(journal)
                }
                return@launch
            }
            val inspected = withContext(Dispatchers.IO) { fsRef.inspect(snapshot.name) }
            if (inspected !is BackupResult.Inspected || !inspected.verified) {
                withContext(Dispatchers.Main) {
                    progressState.value = progressState.value.copy(phase = BackupProgressPhase.FAILED)
                    pageMessage.value = VaultMessage.fromResult(inspected)
                }
                return@launch
            }
            // Stop before any change to the target if the job was cancelled during verification.
            ensureActive()
            withContext(Dispatchers.Main) {
                progressState.value = progressState.value.copy(
                    phase = BackupProgressPhase.RESTORING,
                    totalEntries = inspected.entryCount,
                )
            }
            val target = withContext(Dispatchers.IO) { currentOnRestore.value() }
            // Checked again because building the target may take time.
            ensureActive()
            val result = withContext(Dispatchers.IO) {
                // Each progress callback replaces the whole progress state, including its phase.
                fsRef.restore(snapshot.name, target, policy) { progress -> progressState.value = progress }
            }
            withContext(Dispatchers.Main) {
                progressState.value = progressState.value.copy(
                    phase = if (result is BackupResult.Restored) BackupProgressPhase.DONE else BackupProgressPhase.FAILED,
                )
                pageMessage.value = VaultMessage.fromResult(result)
                if (result is BackupResult.Restored) {
                    // Only a successful restore notifies the caller.
                    currentOnRestoreApplied.value()
                }
            }
            try {
                refreshVault(
                    listLoading,
                    listError,
                    fs,
                    fallbackFs,
                    rows,
                    currentOnExport,
                    resumeState,
                    auditState,
                    false,
                )
            } catch (postRestore: CancellationException) {
                // Cancellation during the refresh must still propagate. Only ordinary refresh
                // errors are swallowed.
                throw postRestore
            } catch (_: Exception) {
                // 列表刷新失败不回滚已完成的恢复。
            }
        } catch (cancellation: CancellationException) {
            // Rethrow cancellation so the coroutine ends as cancelled rather than reporting it as
            // a failed restore below.
            throw cancellation
        } catch (exception: Exception) {
            withContext(Dispatchers.Main) {
                progressState.value = progressState.value.copy(phase = BackupProgressPhase.FAILED)
                pageMessage.value = VaultMessage.fromException(exception)
            }
        }
    }
}
