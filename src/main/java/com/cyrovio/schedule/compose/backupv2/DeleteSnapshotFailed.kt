/*
 * Handles a delete that threw: clears both busy markers so the page leaves its working state, then
 * reports the exception's message as an error.
 */
package com.cyrovio.schedule.compose.backupv2

import androidx.compose.runtime.MutableState

private suspend fun deleteSnapshotFailed(e: Exception, busyName: MutableState<String?>, busyLabel: MutableState<String?>, pageMessage: MutableState<VaultMessage?>) {
    busyName.value = null
    busyLabel.value = null
    pageMessage.value = VaultMessage("删除失败：${e.messageOf()}", VaultNoticeTone.Error)
}
