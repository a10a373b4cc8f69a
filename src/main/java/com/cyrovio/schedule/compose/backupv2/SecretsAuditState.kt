/*
 * Three states for the secrets audit. Only Ready carries a summary, so callers match on the type
 * to read the counts.
 */
package com.cyrovio.schedule.compose.backupv2

/**
 * 密钥审计状态：
 * - [Loading]：尚未就绪；
 * - [Ready]：已附 [SecretsAuditSummary]；
 * - [Unavailable]：无法审计。
 */
internal sealed interface SecretsAuditState {
    data object Loading : SecretsAuditState
    data class Ready(val summary: SecretsAuditSummary) : SecretsAuditState
    data object Unavailable : SecretsAuditState
}
