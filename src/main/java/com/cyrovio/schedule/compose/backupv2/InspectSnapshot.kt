/*
 * Asks the backup engine to inspect a snapshot, found by its name, on the given file system.
 */
package com.cyrovio.schedule.compose.backupv2

import com.cyrovio.schedule.core.data.backup.BackupEngine
import com.cyrovio.schedule.core.data.backup.BackupFs
import com.cyrovio.schedule.core.data.backup.BackupResult

private suspend fun inspectSnapshot(fsRef: BackupFs, snapshot: BackupSnapshotUi): BackupResult =
    BackupEngine.inspect(fsRef, snapshot.name)
