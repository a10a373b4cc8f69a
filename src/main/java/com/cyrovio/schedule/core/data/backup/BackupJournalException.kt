package com.cyrovio.schedule.core.data.backup

/** 恢复日志读写失败或阶段校验不通过。 */
class BackupJournalException(message: String) : RuntimeException(message)
