package com.cyrovio.schedule.compose.backupv2

import com.cyrovio.schedule.core.data.backup.BackupManifest

/** 只读检查报告：名称、是否校验通过、清单、提示文案、条目数与总字节数。 */
internal data class InspectDialogState(
    val name: String,
    val verified: Boolean,
    val manifest: BackupManifest?,
    val message: String,
    val entryCount: Int,
    val totalBytes: Long,
)
