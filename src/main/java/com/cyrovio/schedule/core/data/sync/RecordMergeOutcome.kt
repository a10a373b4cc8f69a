/*
 * Holds one record's merge of local and remote versions, separating unresolved from auto-resolved
 * conflicts.
 */
package com.cyrovio.schedule.core.data.sync

data class RecordMergeOutcome(
    val recordId: String,
    val kind: SyncEntityKind,
    val local: SyncRecord?,
    val remote: SyncRecord?,
    val merged: SyncRecord?,
    val conflicts: List<FieldConflict> = emptyList(),         // 未解决的冲突
    val autoResolved: List<FieldConflict> = emptyList(),      // 已自动解决的冲突
    val resolution: MergeResolution,
    val appliedRules: List<String> = emptyList()
) {
    val pending: Boolean get() = conflicts.isNotEmpty()
    /**
     * Compares only against local: a missing local or remote counts as changed, and a null merge
     * never does.
     */
    val changed: Boolean
        get() = merged != null && (local == null || remote == null ||
            merged.fields != local.fields || merged.deleted != local.deleted)
}
