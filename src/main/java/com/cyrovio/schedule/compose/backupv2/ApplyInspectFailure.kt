/*
 * Marks a failed snapshot inspection: progress keeps its other fields but switches to ERROR with
 * the engine's message, and the same message is posted as an error notice.
 */
package com.cyrovio.schedule.compose.backupv2

import androidx.compose.runtime.MutableState

import com.cyrovio.schedule.core.data.backup.BackupResult

/** 把校验失败回填到页面状态。 */
internal suspend fun applyInspectFailure(
    inspected: BackupResult,
    progress: MutableState<BackupProgressState>,
    pageMessage: MutableState<VaultMessage?>,
) {
    progress.value =
        progress.value.copy(
            phase = BackupProgressPhase.ERROR,
            message = inspected.message,
            detail = "校验未通过，未写入任何数据。",
        )
    pageMessage.value =
        VaultMessage(inspected.message, VaultNoticeTone.Error)
}
