package com.cyrovio.schedule.core.data.sync

/**
 * 计划中的一条同步动作。
 */
data class SyncAction(
    val kind: SyncActionKind,
    val direction: SyncActionDirection,
    val recordId: String,
    val entityKind: SyncEntityKind,
    val payload: SyncRecord?,
    val reason: String,
    val conflicts: List<FieldConflict> = emptyList(),
)
