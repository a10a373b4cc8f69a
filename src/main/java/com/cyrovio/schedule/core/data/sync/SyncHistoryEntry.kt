/*
 * This immutable record describes one sync run, with a derived duration, an activity flag and a
 * one-line display summary.
 */
package com.cyrovio.schedule.core.data.sync

/**
 * 同步历史条目。
 */
data class SyncHistoryEntry(
    val id: String,
    val direction: SyncDirection,
    val peerLabel: String,
    val deviceId: String,
    val status: SyncRunStatus,
    val startedAt: Long,
    val finishedAt: Long? = null,
    val attempt: Int = 1,
    val errorClass: SyncErrorClass? = null,
    val message: String = "",
    val recordsTransferred: Int = 0,
    val bytes: Long = 0L,
    val retryable: Boolean = false,
    val nextRetryAt: Long? = null
) {
    /**
     * For a start of 1000 and a finish of 4500, the duration is 3500. While finishedAt is null,
     * the duration is 0.
     */
    val durationMillis: Long get() = (finishedAt ?: startedAt) - startedAt
    /**
     * The entry counts as active for as long as its status is not terminal.
     */
    val active: Boolean get() = !status.terminal

    /** 摘要行：方向 · 状态 · 可选错误分类标签。 */
    fun summaryLine(): String {
        val sb = StringBuilder()
        sb.append(direction.label).append(" · ").append(status.label)
        // The error label is appended in full-width parentheses and omitted when there is no error
        // class.
        if (errorClass != null) sb.append("（").append(errorClass.label).append("）")
        return sb.toString()
    }
}
