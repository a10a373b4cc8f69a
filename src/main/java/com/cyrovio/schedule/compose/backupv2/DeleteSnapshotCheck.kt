package com.cyrovio.schedule.compose.backupv2

import com.cyrovio.schedule.core.data.backup.BackupFs
import com.cyrovio.schedule.core.data.backup.DirectoryBackupFs

// 在解析出的备份文件系统上按名称删除快照，返回是否删除成功。
private suspend fun deleteSnapshotCheck(snapshot: BackupSnapshotUi, fs: BackupFs, fallbackFs: Lazy<DirectoryBackupFs>): Boolean = resolveFs(fs, fallbackFs).delete(snapshot.name)
