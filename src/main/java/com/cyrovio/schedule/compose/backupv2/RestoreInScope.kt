/*
 * Gives restoreWithJob its own child scope, so this call returns only after both the restore and
 * the progress poller end, and a failure in either cancels the other and is rethrown here.
 */
package com.cyrovio.schedule.compose.backupv2

import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.data.backup.BackupFs
import com.cyrovio.schedule.core.data.backup.BackupRestorePolicy
import com.cyrovio.schedule.core.data.backup.BackupRestoreTarget
import com.cyrovio.schedule.core.data.backup.BackupResult
import kotlinx.coroutines.coroutineScope

internal suspend fun restoreInScope(
    fsRef: BackupFs,
    snapshot: BackupSnapshotUi,
    target: BackupRestoreTarget,
    policy: BackupRestorePolicy,
    progressState: MutableState<BackupProgressState?>,
): BackupResult = coroutineScope {
    restoreWithJob(fsRef, snapshot, target, policy, progressState)
}
