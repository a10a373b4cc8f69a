/*
 * This holds the history filter criteria. isEmpty is true only when every criterion keeps its
 * default, and a device ID or keyword containing only whitespace counts as unset.
 */
package com.cyrovio.schedule.core.data.sync

/** 历史筛选条件（方向 / 状态 / 仅可重试 / 设备 / 关键字）。 */
data class SyncHistoryFilter(
    val directions: Set<SyncDirection> = emptySet(),
    val statuses: Set<SyncRunStatus> = emptySet(),
    val onlyRetryable: Boolean = false,
    val deviceId: String = "",
    val keyword: String = ""
) {
    val isEmpty: Boolean
        get() = directions.isEmpty() && statuses.isEmpty() && !onlyRetryable && deviceId.isBlank() && keyword.isBlank()
}
