/*
 * Restore progress stages, each paired with its user-facing title string.
 */
package com.cyrovio.schedule.compose.backupv2

/**
 * 恢复进度阶段。
 */
enum class BackupProgressPhase(val title: String) {
    VERIFYING("校验中"),
    APPLYING("恢复中"),
    DONE("恢复完成"),
    ERROR("恢复失败"),
}
