/*
 * Ends the exporting flag and posts the exception's message as an error notice, with the same
 * prefix used by applyExportOutcome.
 */
package com.cyrovio.schedule.compose.backupv2

import androidx.compose.runtime.MutableState

/** 解析存储后端失败时：收起 [exporting] 并写出失败提示。 */
internal suspend fun reportExportFailure(
    e: Exception,
    exporting: MutableState<Boolean>,
    pageMessage: MutableState<VaultMessage?>,
) {
    exporting.value = false
    pageMessage.value =
        VaultMessage("备份失败：${e.messageOf()}", VaultNoticeTone.Error)
}
