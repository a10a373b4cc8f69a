/*
 * Shows an exception from the restore flow as an error, putting one prefixed message into both the
 * progress state and the page notice.
 */
package com.cyrovio.schedule.compose.backupv2

import androidx.compose.runtime.MutableState

private suspend fun reportRestoreError(
    e: Exception,
    progressState: MutableState<BackupProgressState>,
    pageMessage: MutableState<VaultMessage?>,
) {
    "恢复失败：${e.messageOf()}".let { m ->
        progressState.value.copy(
            phase = BackupProgressPhase.ERROR,
            message = m,
            detail = "请检查备份文件、恢复目标与恢复日志。",
        ).also { progressState.value = it }
        VaultMessage(m, VaultNoticeTone.Error).also { pageMessage.value = it }
    }
}
