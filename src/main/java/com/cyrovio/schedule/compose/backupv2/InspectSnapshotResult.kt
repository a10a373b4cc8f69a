package com.cyrovio.schedule.compose.backupv2

import com.cyrovio.schedule.core.data.backup.BackupEngine
import com.cyrovio.schedule.core.data.backup.BackupFs
import com.cyrovio.schedule.core.data.backup.BackupResult

/** 执行快照校验。 */
internal suspend fun inspectSnapshotResult(fs: BackupFs, snapshot: BackupSnapshotUi): BackupResult =
    BackupEngine.inspect(fs, snapshot.name)
