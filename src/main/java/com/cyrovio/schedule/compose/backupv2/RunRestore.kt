/*
 * Calls BackupEngine.restore, picking the snapshot by its name; the call does not suspend, so it
 * holds the thread of the async that runs it.
 */
package com.cyrovio.schedule.compose.backupv2

import com.cyrovio.schedule.core.data.backup.BackupEngine
import com.cyrovio.schedule.core.data.backup.BackupFs
import com.cyrovio.schedule.core.data.backup.BackupRestorePolicy
import com.cyrovio.schedule.core.data.backup.BackupRestoreTarget
import com.cyrovio.schedule.core.data.backup.BackupResult

internal fun runRestore(
    fsRef: BackupFs,
    snapshot: BackupSnapshotUi,
    target: BackupRestoreTarget,
    policy: BackupRestorePolicy,
): BackupResult = BackupEngine.restore(fsRef, snapshot.name, target, policy)
