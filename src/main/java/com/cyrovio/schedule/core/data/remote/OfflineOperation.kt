package com.cyrovio.schedule.core.data.remote

/** [OfflineQueue] 中的一条待发送操作；[OfflineQueueCodec] 按字段序存成一行。 */
data class OfflineOperation(
    val id: String,
    val kind: OperationKind = OperationKind.Other,
    val method: String = "POST",
    val path: String = "",
    val body: String = "",
    val headers: Map<String, String> = emptyMap(),
    val idempotencyKey: String = "",
    val attempts: Int = 0,
    val state: OperationState = OperationState.Pending,
    val createdAt: Long = 0L,
    val nextAttemptAt: Long = 0L,
    val error: String = "",
    val dependsOn: List<String> = emptyList(),
    val tags: Set<String> = emptySet(),
) {
    /** 上次失败原因（同 [error]）。 */
    val lastError: String get() = error

    /** Done / Dead / Cancelled 为终态，不再回放。 */
    val terminal: Boolean
        get() = state == OperationState.Done || state == OperationState.Dead || state == OperationState.Cancelled

    /** 可参与回放：非终态且不在发送中。 */
    val ready: Boolean get() = !terminal && state != OperationState.InFlight

    /** 报告里的一行说明，如「反馈 POST /api/feedback」。 */
    val summary: String get() = "${kind.label} $method $path"
}
