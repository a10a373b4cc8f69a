/*
 * Holds display data for one backup snapshot and builds a one-line summary: the creation time,
 * then a loading note, an unreadable-manifest note, or the counts and size.
 */
package com.cyrovio.schedule.compose.backupv2

import com.cyrovio.schedule.core.data.backup.BackupManifest

/**
 * UI 专用的快照展示数据。
 */
internal data class BackupSnapshotUi(
    val name: String,
    val createdAt: Long,
    val status: BackupSnapshotStatus = BackupSnapshotStatus.UNKNOWN,
    val entryCount: Int = 0,
    val totalBytes: Long = 0L,
    val redactedCount: Int = 0,
    val manifest: BackupManifest? = null,
    val message: String = "",
    val inspected: Boolean = false,
) {
    val metadataLine: String
        get() = buildString {
            append("创建于 ").append(formatBackupTime(createdAt))
            // The loading note alone is shown until the snapshot is inspected, whatever the
            // status.
            if (!inspected) {
                append(" · 正在读取清单…")
            } else when (status) {
                BackupSnapshotStatus.CORRUPT -> append(" · 清单不可读")
                BackupSnapshotStatus.UNKNOWN -> append(" · 暂无法读取清单")
                else -> {
                    append(" · ").append(entryCount).append(" 项")
                    append(" · ").append(formatBackupBytes(totalBytes))
                    // The redaction part appears only when the count is positive, so zero redacted
                    // keys adds nothing.
                    if (redactedCount > 0) append(" · 已脱敏 ").append(redactedCount).append(" 键")
                }
            }
        }
}
