package com.cyrovio.schedule.compose.backupv2

import com.cyrovio.schedule.core.data.backup.BackupFs
import com.cyrovio.schedule.core.data.backup.DirectoryBackupFs

import kotlin.Lazy

/** 解析用于导出的存储后端（可回退到 [fallbackFs]）。 */
internal suspend fun resolveFsForExport(
    fs: BackupFs?,
    fallbackFs: Lazy<DirectoryBackupFs>,
): BackupFs = resolveFs(fs, fallbackFs)
