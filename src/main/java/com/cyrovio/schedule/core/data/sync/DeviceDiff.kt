package com.cyrovio.schedule.core.data.sync

/**
 * 跨设备差异：本地清单与云端清单的比较结果。
 */
data class DeviceDiff(
    val localOnly: List<SyncRecord> = emptyList(),
    val remoteOnly: List<SyncRecord> = emptyList(),
    val localChanged: List<SyncRecord> = emptyList(),
    val remoteChanged: List<SyncRecord> = emptyList(),
    val bothChanged: List<String> = emptyList(),
    val identical: List<SyncRecord> = emptyList(),
) {
    /** 是否存在两端同时有变更的条目。 */
    val hasBothChanged: Boolean get() = bothChanged.isNotEmpty()
}
