package com.cyrovio.schedule.core.data.backup

/** 备份续做状态：日志记录、是否未完成及已应用的条目数。 */
data class BackupResume(
    val record: BackupJournalRecord?,
    val unfinished: Boolean,
    val appliedCount: Int,
    val message: String,
)
