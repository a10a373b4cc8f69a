/*
 * Runs the restore and its progress poller side by side in the caller's scope, then returns the
 * restore result once the poller has stopped.
 */
package com.cyrovio.schedule.compose.backupv2

import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.data.backup.BackupFs
import com.cyrovio.schedule.core.data.backup.BackupRestorePolicy
import com.cyrovio.schedule.core.data.backup.BackupRestoreTarget
import com.cyrovio.schedule.core.data.backup.BackupResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.restoreWithJob(
    fsRef: BackupFs,
    snapshot: BackupSnapshotUi,
    target: BackupRestoreTarget,
    policy: BackupRestorePolicy,
    progressState: MutableState<BackupProgressState?>,
): BackupResult {
    val restoreDeferred = async { runRestore(fsRef, snapshot, target, policy) }
    // The poller gets the Deferred so that it can also stop on its own when the restore completes.
    val progressJob = launch { pollRestoreProgress(restoreDeferred, fsRef, progressState) }
    val result = restoreDeferred.await()
    // Cancelling and joining first means no poll updates progress after the result is returned.
    progressJob.cancelAndJoin()
    return result
}
