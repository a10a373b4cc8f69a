package com.cyrovio.schedule.compose.backupv2

import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.data.backup.BackupFs
import com.cyrovio.schedule.core.data.backup.BackupRestorePolicy
import com.cyrovio.schedule.core.data.backup.BackupResume
import com.cyrovio.schedule.core.data.backup.DirectoryBackupFs
import kotlin.Lazy
import kotlin.Pair
import kotlinx.coroutines.Job

/**
 * The injected file system wins. The lazy directory-backed one is created, and then cached by
 * Lazy, only when fs is null, so passing an fs never builds it.
 */
internal fun resolveFs(fs: BackupFs?, lazy: Lazy<DirectoryBackupFs>): BackupFs = fs ?: lazy.value

/**
 * Reading value during composition subscribes the caller to this state, so readers recompose
 * whenever the list is replaced.
 */
internal fun snapshotList(state: MutableState<List<BackupSnapshotUi>>): List<BackupSnapshotUi> = state.value

private fun isBusy(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing value notifies every reader of this state. These setters only forward the value and do
 * no checks.
 */
private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun errorMessage(state: MutableState<String?>): String? = state.value

private fun auditState(state: MutableState<SecretsAuditState>): SecretsAuditState = state.value

private fun resumeState(state: MutableState<BackupResume?>): BackupResume? = state.value

private fun isLocked(state: MutableState<Boolean>): Boolean = state.value

internal fun setLocked(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun pendingMessage(state: MutableState<String?>): String? = state.value

private fun selectedPath(state: MutableState<String?>): String? = state.value

private fun message(state: MutableState<VaultMessage?>): VaultMessage? = state.value

private fun inspectState(state: MutableState<InspectDialogState>): InspectDialogState = state.value

private fun showInspect(state: MutableState<Boolean>): Boolean = state.value

internal fun setShowInspect(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun selectedSnapshot(state: MutableState<BackupSnapshotUi?>): BackupSnapshotUi? = state.value

private fun showRestore(state: MutableState<Boolean>): Boolean = state.value

private fun setShowRestore(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun restoreTarget(state: MutableState<BackupSnapshotUi?>): BackupSnapshotUi? = state.value

private fun showDelete(state: MutableState<Boolean>): Boolean = state.value

private fun setShowDelete(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun restorePolicy(state: MutableState<BackupRestorePolicy>): BackupRestorePolicy = state.value

/**
 * The snapshot and its policy are stored as one pair, so a single read returns both together.
 */
private fun pendingRestore(
    state: MutableState<Pair<BackupSnapshotUi, BackupRestorePolicy>?>,
): Pair<BackupSnapshotUi, BackupRestorePolicy>? = state.value

private fun isRunning(state: MutableState<Boolean>): Boolean = state.value

private fun setRunning(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * While a run is active, currentlyLocked stays locked until this progress reports finished.
 */
internal fun progressState(state: MutableState<BackupProgressState>): BackupProgressState = state.value

private fun job(state: MutableState<Job?>): Job? = state.value

// Locked while the lock flag is set, a message is pending, work is busy,
// or a run is active and its progress has not finished yet.
private fun currentlyLocked(
    locked: MutableState<Boolean>,
    pendingMessage: MutableState<String?>,
    busy: MutableState<Boolean>,
    running: MutableState<Boolean>,
    progress: MutableState<BackupProgressState>,
): Boolean = isLocked(locked) ||
    pendingMessage(pendingMessage) != null ||
    isBusy(busy) ||
    (isRunning(running) && !progressState(progress).finished)
