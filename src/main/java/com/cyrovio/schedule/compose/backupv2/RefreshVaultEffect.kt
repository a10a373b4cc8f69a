package com.cyrovio.schedule.compose.backupv2

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.cyrovio.schedule.core.data.backup.BackupFs
import com.cyrovio.schedule.core.data.backup.BackupResume
import com.cyrovio.schedule.core.data.backup.BackupSnapshot
import com.cyrovio.schedule.core.data.backup.DirectoryBackupFs

// 重新拉取备份列表，不做校验。
internal suspend fun refreshVaultEffect(listLoading: MutableState<Boolean>, listError: MutableState<String?>, fs: BackupFs, fallbackFs: Lazy<DirectoryBackupFs>, rows: MutableState<List<BackupSnapshotUi>>, currentOnExport: State<() -> BackupSnapshot>, resumeState: MutableState<BackupResume?>, auditState: MutableState<SecretsAuditState>) = refreshVault(listLoading, listError, fs, fallbackFs, rows, currentOnExport, resumeState, auditState, showPlaceholders = false)
