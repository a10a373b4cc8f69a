package com.cyrovio.schedule.compose.backupv2

import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.data.backup.BackupRestorePolicy
import kotlinx.coroutines.Job

// Setters for the vault screen's remembered state.

private fun setSnapshotAndPolicy(state: MutableState<Pair<BackupSnapshotUi, BackupRestorePolicy>?>, value: Pair<BackupSnapshotUi, BackupRestorePolicy>?) {
    // Passing null clears the snapshot and its policy together, since both live in one state
    // value.
    state.value = value
}

private fun setProgressState(state: MutableState<BackupProgressState>, value: BackupProgressState) {
    state.value = value
}

/**
 * Only replaces the stored Job reference; a previous job keeps running unless cancelled elsewhere.
 */
private fun setRestoreJob(state: MutableState<Job?>, value: Job?) {
    state.value = value
}
