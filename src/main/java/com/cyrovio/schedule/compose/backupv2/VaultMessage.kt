/*
 * Pairs message text with a notice tone. The companion builds vault messages from a resume
 * journal, an engine result or an exception.
 */
package com.cyrovio.schedule.compose.backupv2

import com.cyrovio.schedule.core.data.backup.BackupResult
import com.cyrovio.schedule.core.data.backup.BackupResume

/** 一条消息文案 + 它的提示色调。 */
internal data class VaultMessage(val text: String, val tone: VaultNoticeTone) {
    /** 成功 / 失败两种色调的简写。 */
    constructor(text: String, isError: Boolean) : this(text, if (isError) VaultNoticeTone.Error else VaultNoticeTone.Success)

    companion object {
        /** 上次恢复未完成：新的恢复不开始。 */
        fun unfinishedRestore(journal: BackupResume) = VaultMessage(journal.message, VaultNoticeTone.Warning)

        /** 引擎结果的文案；失败、未通过校验或有条目写入失败时为错误色调。 */
        fun fromResult(result: BackupResult) = VaultMessage(
            result.message,
            when {
                // Checks run in order and the first match wins. For example, a Restored result
                // with failed = 2 gives Error, while failed = 0 falls through to Success.
                result is BackupResult.Failed -> VaultNoticeTone.Error
                result is BackupResult.Inspected && !result.verified -> VaultNoticeTone.Error
                result is BackupResult.Restored && result.failed > 0 -> VaultNoticeTone.Error
                else -> VaultNoticeTone.Success
            },
        )

        // Always uses the Error tone, with a fixed prefix before the text from messageOf.
        fun fromException(e: Exception) = VaultMessage("操作失败：${e.messageOf()}", VaultNoticeTone.Error)
    }
}
