/*
 * Reads the restore-target provider held in the state at call time and wraps any Exception it
 * throws in an IllegalStateException that carries the cause's message.
 */
package com.cyrovio.schedule.compose.backupv2

import androidx.compose.runtime.State
import com.cyrovio.schedule.core.data.backup.BackupRestoreTarget

internal suspend fun resolveRestoreTarget(
    currentOnRestore: State<() -> BackupRestoreTarget>,
): BackupRestoreTarget =
    try {
        currentOnRestore.value()
    } catch (e: Exception) {
        throw IllegalStateException("无法准备恢复目标：${e.messageOf()}", e)
    }
