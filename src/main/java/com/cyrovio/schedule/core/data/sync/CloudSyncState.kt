/*
 * Holds an immutable snapshot of cloud sync progress, queue counts, quota and error, and derives
 * busy, offline and pending flags from it. statusLine picks its text by phase, preferring the
 * stored errorMessage for quota and failure phases.
 */
package com.cyrovio.schedule.core.data.sync

/**
 * 云同步状态的聚合快照。
 *
 * 字段均为纯 data，无任何 I/O。
 */
data class CloudSyncState(
    val phase: CloudSyncPhase = CloudSyncPhase.Idle,

    /** 当前阶段进度。 */
    val progress: Float = 0f,

    /** 最近一次成功同步完成的时间戳。 */
    val lastSyncedAt: Long = 0L,

    /** 待同步条目数。 */
    val pendingOperations: Int = 0,

    /** 待上传总字节。 */
    val pendingBytes: Long = 0L,

    /** 当前配额快照。 */
    val quota: CloudQuota = CloudQuota(),

    /** 最近一次失败的错误分类；null 表示无错误。 */
    val error: SyncErrorClass? = null,

    /** UI 可直接展示的错误/状态文案。 */
    val errorMessage: String = "",

    /** 本机的设备 id。 */
    val deviceId: String = "",

    /** 网络是否可用。 */
    val online: Boolean = true,
) {
    /** 当前阶段是否处于忙碌状态。 */
    val busy: Boolean get() = phase.busy

    /** 是否处于离线状态。 */
    val offline: Boolean get() = phase == CloudSyncPhase.Offline || !online

    /** 是否有待同步数据。 */
    val hasPending: Boolean get() = pendingOperations > 0

    /** 状态栏一行文案。 */
    fun statusLine(): String = when (phase) {
        // With pendingOperations 3 this reads as idle with 3 items waiting; only a count of zero
        // shows as synced.
        CloudSyncPhase.Idle -> if (hasPending) {
            "空闲（有 $pendingOperations 项待同步）"
        } else {
            "已同步"
        }
        // The branch is chosen by phase alone, so a false online flag with an Idle phase still
        // takes the Idle text.
        CloudSyncPhase.Offline -> "网络不可用，${pendingOperations} 项变更已排队"
        // A blank or whitespace-only errorMessage falls back to the fixed text.
        CloudSyncPhase.QuotaExceeded -> errorMessage.ifBlank { "云端空间不足，请清理后重试" }
        CloudSyncPhase.Failed -> errorMessage.ifBlank { "同步失败" }
        else -> phase.label
    }
}
