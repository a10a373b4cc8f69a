/*
 * Turns the engine's final restore result into page state by rewriting the progress record and the
 * page notice. On a clean restore, it then calls the refresh callback.
 */
package com.cyrovio.schedule.compose.backupv2

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.cyrovio.schedule.core.data.backup.BackupResult

private suspend fun applyRestoreResult(
    result: BackupResult,
    progressState: MutableState<BackupProgressState>,
    pageMessage: MutableState<VaultMessage?>,
    currentOnRestoreApplied: State<() -> Unit>,
) {
    when (result) {
        is BackupResult.Restored -> {
            // A restore succeeds only when no entry failed, and skipped entries do not count
            // against it. For example, 10 restored, 2 skipped and 0 failed gives DONE with a
            // Success notice.
            val success = result.failed == 0
            progressState.value.copy(
                phase = if (success) BackupProgressPhase.DONE else BackupProgressPhase.ERROR,
                appliedEntries = result.restored,
                skippedEntries = result.skipped,
                failedEntries = result.failed,
                message = result.message,
                detail = result.failedPath?.let { "失败条目：$it" }
                    ?: "恢复日志已收尾，可以继续下一次恢复。",
            ).also { progressState.value = it }
            VaultMessage(
                result.message,
                if (success) VaultNoticeTone.Success else VaultNoticeTone.Error,
            ).also { pageMessage.value = it }
            // 恢复成功后通知界面刷新；刷新失败只追加一条警告提示。
            if (success) runCatching { currentOnRestoreApplied.value() }
                .onFailure {
                    // This warning overwrites the success notice in pageMessage rather than adding
                    // a second one. The callback is read from State at call time, so the latest
                    // lambda runs.
                    VaultMessage(
                        "${result.message} 界面刷新失败，请返回后重新进入。",
                        VaultNoticeTone.Warning,
                    ).also { pageMessage.value = it }
                }
        }
        is BackupResult.Failed -> {
            progressState.value.copy(
                phase = BackupProgressPhase.ERROR,
                message = result.message,
                detail = "引擎已终止写入；请检查备份与恢复日志。",
            ).also { progressState.value = it }
            VaultMessage(result.message, VaultNoticeTone.Error).also { pageMessage.value = it }
        }
        else -> {
            // Any other result kind is shown as an error, and the entry counters are left as they
            // were.
            progressState.value.copy(
                phase = BackupProgressPhase.ERROR,
                message = "恢复失败：引擎返回了意外结果。",
            ).also { progressState.value = it }
            VaultMessage("恢复失败：引擎返回了意外结果。", VaultNoticeTone.Error).also { pageMessage.value = it }
        }
    }
}
