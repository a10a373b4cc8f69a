package com.cyrovio.schedule.compose.backupv2

/** 密钥审计汇总：总数与按分组的计数。 */
internal data class SecretsAuditSummary(val total: Int, val groups: List<Pair<String, Int>>)
