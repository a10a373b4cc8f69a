/*
 * Applies a finished export to the page's Compose state: the exporting flag is cleared, then
 * exactly one notice is picked from the outcome's shape, and only a successful export also
 * replaces the audit.
 */
package com.cyrovio.schedule.compose.backupv2

import androidx.compose.runtime.MutableState

import com.cyrovio.schedule.core.data.backup.BackupResult

/**
 * 把后台导出结果回填到页面状态（结束 [exporting] 占位、刷新审计、
 * 成功写成功提示 / 失败写错误提示）。
 */
internal suspend fun applyExportOutcome(
    outcome: ExportOutcome,
    exporting: MutableState<Boolean>,
    auditState: MutableState<SecretsAuditState>,
    pageMessage: MutableState<VaultMessage?>,
) {
    // Cleared before branching, so every path, including unexpected results, ends the in-progress
    // state.
    exporting.value = false
    val exported = outcome.result as? BackupResult.Exported
    when {
        exported != null -> {
            outcome.audit?.let { auditState.value = SecretsAuditState.Ready(it) }
            pageMessage.value =
                VaultMessage(exported.message, VaultNoticeTone.Success)
        }

        outcome.result is BackupResult.Failed -> {
            pageMessage.value =
                VaultMessage(outcome.result.message, VaultNoticeTone.Error)
        }

        // A null result comes from the exception path of buildExportOutcome; a null failure
        // message falls back to the fixed text.
        outcome.result == null -> {
            pageMessage.value =
                VaultMessage(
                    "备份失败：${outcome.failure ?: "无法生成快照"}",
                    VaultNoticeTone.Error,
                )
        }

        else -> {
            pageMessage.value =
                VaultMessage("备份失败：引擎返回了意外结果。", VaultNoticeTone.Error)
        }
    }
}
