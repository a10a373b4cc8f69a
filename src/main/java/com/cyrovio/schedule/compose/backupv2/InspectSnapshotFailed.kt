/*
 * Handles an inspect call that threw: clears both busy markers and shows the exception's message
 * as an error, leaving rows unchanged.
 */
package com.cyrovio.schedule.compose.backupv2

import androidx.compose.runtime.MutableState

internal suspend fun inspectSnapshotFailed(e: Exception, busyName: MutableState<String?>, busyLabel: MutableState<String?>, pageMessage: MutableState<VaultMessage?>) {
    busyName.value = null
    busyLabel.value = null
    pageMessage.value = VaultMessage("校验失败：${e.messageOf()}", VaultNoticeTone.Error)
}
