/*
 * Holds a backup restore's progress for display, with flags and a bar fraction derived from the
 * phase and entry counts; apply merges updates, keeping the current snapshot name and policy when
 * an update leaves them empty or null.
 */
package com.cyrovio.schedule.compose.backupv2

import com.cyrovio.schedule.core.data.backup.BackupRestorePolicy

data class BackupProgressState(
    val phase: BackupProgressPhase = BackupProgressPhase.VERIFYING,
    val snapshotName: String = "",
    val policy: BackupRestorePolicy? = null,
    val totalEntries: Int = 0,
    val appliedEntries: Int = 0,
    val skippedEntries: Int = 0,
    val failedEntries: Int = 0,
    val message: String = "",
    val detail: String? = null,
    /** 是否已进入 apply 阶段 */
    val applyStarted: Boolean = false,
) {
    /**
     * True for both terminal phases, success and failure alike.
     */
    val finished: Boolean get() = phase == BackupProgressPhase.DONE || phase == BackupProgressPhase.ERROR

    /** 并入一次进度更新：阶段、计数与文案取更新；更新里没写的快照名与策略沿用当前值。 */
    fun apply(update: BackupProgressState): BackupProgressState =
        update.copy(snapshotName = update.snapshotName.ifEmpty { snapshotName }, policy = update.policy ?: policy)

    /** 取消按钮是否可用（仅 verify 阶段可取消） */
    val cancelEnabled: Boolean get() = phase == BackupProgressPhase.VERIFYING

    /** 进度条 0~1 */
    val progressFraction: Float?
        get() = when (phase) {
            BackupProgressPhase.VERIFYING -> null // indeterminate
            // Example: 3 of 4 applied gives 0.75; a zero total yields 0 instead of dividing by
            // zero.
            BackupProgressPhase.APPLYING -> if (totalEntries > 0) (appliedEntries.toFloat() / totalEntries).coerceIn(0f, 1f) else 0f
            BackupProgressPhase.DONE -> 1f
            // Skipped entries also count here, so 2 applied plus 1 skipped of 4 gives 0.75.
            BackupProgressPhase.ERROR -> if (totalEntries > 0) ((appliedEntries + skippedEntries).toFloat() / totalEntries).coerceIn(0f, 1f) else 0f
        }
}
