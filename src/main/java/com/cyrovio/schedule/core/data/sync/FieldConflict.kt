package com.cyrovio.schedule.core.data.sync

/**
 * 单个字段冲突，供用户在双边都改过时逐字段选择。
 */
data class FieldConflict(
    val recordId: String,
    val kind: SyncEntityKind,
    val field: String,
    val localValue: String,
    val remoteValue: String,
    val conflictKind: MergeConflictKind,
    val policy: FieldPolicy,
    /** 推荐选择。 */
    val recommended: FieldChoice,
    /** 冲突原因说明，便于展示。 */
    val reason: String,
)
