/*
 * Models the outcome of a backup operation as one of four variants, for export, inspection,
 * restore or failure, each exposing a message string that callers can read without matching on the
 * variant.
 */
package com.cyrovio.schedule.core.data.backup

sealed class BackupResult {
    abstract val message: String

    data class Exported(
        val name: String,
        val manifest: BackupManifest,
        val redactedKeys: List<String>,
        val archiveBytes: Int,
        override val message: String,
    ) : BackupResult()

    data class Inspected(
        val name: String,
        val manifest: BackupManifest?,
        val verified: Boolean,
        val entryCount: Int,
        val totalBytes: Long,
        override val message: String,
    ) : BackupResult()

    data class Restored(
        val restored: Int,
        val skipped: Int,
        val failed: Int,
        val appliedPaths: List<String>,
        val failedPath: String?,
        override val message: String,
    ) : BackupResult()

    /**
     * Unless a message is passed in, it is built by placing reason after a fixed prefix.
     */
    data class Failed(
        val reason: String,
        override val message: String = "备份操作失败：$reason",
    ) : BackupResult()
}
