/*
 * Holds the result of merging sync records: per-record outcomes, merged records and pending field
 * conflicts, with its counts recomputed from those lists on every read.
 */
package com.cyrovio.schedule.core.data.sync

/** 合并结果。 */
data class MergeResult(
    /** 所有记录的判定结果。 */
    val outcomes: List<RecordMergeOutcome> = emptyList(),
    /** 合并后的记录。 */
    val merged: List<SyncRecord> = emptyList(),
    /** 扁平化的待决冲突列表。 */
    val conflicts: List<FieldConflict> = emptyList(),
    /** 本机设备 ID。 */
    val localDeviceId: String = "",
    val strategy: MergeStrategy = MergeStrategy.NewestWins,
) {
    /** 待决冲突的条数。 */
    val unresolvedCount: Int get() = conflicts.size

    /** 自动解决的字段数。 */
    val autoResolvedCount: Int get() = outcomes.sumOf { it.autoResolved.size }

    /** 仍处于待决状态的记录数。 */
    val conflictRecordCount: Int get() = outcomes.count { it.pending }

    /**
     * Reads only the conflicts list, not the pending flags in outcomes, so a default empty result
     * counts as clean.
     */
    val clean: Boolean get() = conflicts.isEmpty()
}
