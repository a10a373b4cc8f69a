/*
 * Describes a proposed sync with one remote device, holding its actions, field conflicts and
 * counts, and derives conflict ids, an effective action count and a summary line from them.
 */
package com.cyrovio.schedule.core.data.sync

data class DeviceSyncPlan(
    val localDeviceId: String,
    val remoteDeviceId: String,
    val remoteDeviceName: String,
    val strategy: MergeStrategy,
    val dryRun: Boolean,
    val actions: List<SyncAction> = emptyList(),
    val conflicts: List<FieldConflict> = emptyList(),
    val stats: SyncPlanStats = SyncPlanStats(),
    val createdAt: Long = 0L,
) {
    /**
     * Each record appears once, even with several conflicting fields, in first-seen order.
     */
    val conflictRecordIds: List<String> get() = conflicts.map { it.recordId }.distinct()
    val hasConflicts: Boolean get() = conflicts.isNotEmpty()
    val effectiveActionCount: Int
        get() = actions.count { it.kind == SyncActionKind.Upsert || it.kind == SyncActionKind.Delete }

    /**
     * Counts come from stats, not from actions. The delete and conflict parts appear only when
     * their count is above zero.
     */
    fun summaryLine(): String = buildString {
        append("上传 ${stats.toRemote} 条")
        append(" · 下载 ${stats.toLocal} 条")
        if (stats.deletes > 0) append(" · 删除 ${stats.deletes} 条")
        if (stats.conflicts > 0) append(" · 冲突 ${stats.conflicts} 处")
        if (dryRun) append("（试运行）")
    }
}
