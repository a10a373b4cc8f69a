/*
 * Restore behaviour toward existing data, with user-facing labels.
 */
package com.cyrovio.schedule.core.data.backup

enum class BackupRestorePolicy(val label: String) {
    OVERWRITE("覆盖已有数据"),
    SKIP_EXISTING("跳过已有数据"),
}
