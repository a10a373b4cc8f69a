package com.cyrovio.schedule.compose.backupv2

import com.cyrovio.schedule.core.data.backup.BackupResult

/** 导出产出的结果 + 密钥审计，失败时带原因。 */
internal data class ExportOutcome(
    val result: BackupResult?,
    val audit: SecretsAuditSummary?,
    val failure: String?,
)
