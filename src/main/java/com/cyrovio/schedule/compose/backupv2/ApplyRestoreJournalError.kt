/*
 * Reports an unfinished restore: the journal is stored in resumeState, progress keeps its other
 * fields but switches to ERROR with the journal's message, and an error notice repeats that
 * message.
 */
package com.cyrovio.schedule.compose.backupv2

import androidx.compose.runtime.MutableState

import com.cyrovio.schedule.core.data.backup.BackupResume

/** 把「未完成恢复提示」作为一种特殊进度展示回填到页面状态。 */
internal suspend fun applyRestoreJournalError(
    journal: BackupResume,
    resumeState: MutableState<BackupResume>,
    progress: MutableState<BackupProgressState>,
    pageMessage: MutableState<VaultMessage?>,
) {
    resumeState.value = journal
    progress.value =
        progress.value.copy(
            phase = BackupProgressPhase.ERROR,
            message = journal.message,
            detail = "为避免覆盖不完整的数据，本次恢复未开始。",
        )
    pageMessage.value =
        VaultMessage(journal.message, VaultNoticeTone.Error)
}
