package com.cyrovio.schedule.core.data.sync

/**
 * 一次 diff/merge 计划的统计摘要。
 */
data class SyncPlanStats(
    val localOnly: Int = 0,
    val remoteOnly: Int = 0,
    val localChanged: Int = 0,
    val remoteChanged: Int = 0,
    val bothChanged: Int = 0,
    val identical: Int = 0,
    val upserts: Int = 0,
    val deletes: Int = 0,
    val skips: Int = 0,
    val conflicts: Int = 0,
    val toRemote: Int = 0,
    val toLocal: Int = 0,
    val estimatedBytes: Long = 0,
)
