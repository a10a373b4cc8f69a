/*
 * Passes the file system and the lazy directory fallback to resolveFs and returns its result
 * unchanged.
 */
package com.cyrovio.schedule.compose.backupv2

import com.cyrovio.schedule.core.data.backup.BackupFs
import com.cyrovio.schedule.core.data.backup.DirectoryBackupFs

private suspend fun resolveFsRef(fs: BackupFs, fallbackFs: Lazy<DirectoryBackupFs>): BackupFs = resolveFs(fs, fallbackFs)
