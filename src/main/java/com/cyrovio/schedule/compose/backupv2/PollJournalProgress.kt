/*
 * Feeds a journal record into progress while a restore runs, raising the applied count from the
 * record's paths.
 */
package com.cyrovio.schedule.compose.backupv2

import androidx.compose.runtime.MutableState

import com.cyrovio.schedule.core.data.backup.BackupJournalRecord

private suspend fun pollJournalProgress(
    record: BackupJournalRecord,
    progressState: MutableState<BackupProgressState>,
) {
    // Once progress is finished, later records are ignored, so a late poll cannot change the final
    // counts.
    if (!progressState.value.finished) {
        // 已应用条目数只增不减：取当前值与日志中已应用路径数的较大者。
        progressState.value.copy(
            appliedEntries = progressState.value.appliedEntries.coerceAtLeast(record.appliedPaths.size),
        ).also { progressState.value = it }
    }
}
