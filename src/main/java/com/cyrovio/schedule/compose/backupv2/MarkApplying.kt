/*
 * Moves progress into the applying phase before entries are written, and resets all three counters
 * to zero.
 */
package com.cyrovio.schedule.compose.backupv2

import androidx.compose.runtime.MutableState

import com.cyrovio.schedule.core.data.backup.BackupResult

private suspend fun markApplying(
    inspected: BackupResult,
    progressState: MutableState<BackupProgressState>,
) {
    progressState.value.copy(
        phase = BackupProgressPhase.APPLYING,
        totalEntries = (inspected as BackupResult.Inspected).entryCount,
        appliedEntries = 0,
        skippedEntries = 0,
        failedEntries = 0,
        detail = "恢复只增不删；归档外的本机数据保持不变。",
        applyStarted = true,
    ).also { progressState.value = it }
}
