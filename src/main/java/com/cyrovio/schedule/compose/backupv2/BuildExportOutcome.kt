/*
 * Runs the export: it reads a snapshot from the caller's provider, audits it, and passes it to
 * BackupEngine with a fresh timestamp. Any exception becomes an outcome that carries only a
 * failure message, which applyExportOutcome then reports.
 */
package com.cyrovio.schedule.compose.backupv2

import androidx.compose.runtime.State

import com.cyrovio.schedule.core.data.backup.BackupEngine
import com.cyrovio.schedule.core.data.backup.BackupFs
import com.cyrovio.schedule.core.data.backup.BackupMeta
import com.cyrovio.schedule.core.data.backup.BackupSnapshot

/**
 * 导出体：取快照、做敏感字段审计、调引擎导出，返回一个 [ExportOutcome]；
 * 出现异常时返回只带失败信息的 [ExportOutcome]。
 */
internal suspend fun buildExportOutcome(
    fs: BackupFs,
    effectiveMeta: BackupMeta,
    onExport: State<() -> BackupSnapshot>,
): ExportOutcome =
    try {
        // The provider is read through State at call time, so the latest lambda held by that state
        // is the one invoked.
        val snap = onExport.value()
        val summary = snap.auditOf()
        // createdAt is stamped now; every other field of the caller's meta is kept.
        val result =
            BackupEngine.export(
                snapshot = snap,
                fs = fs,
                meta = effectiveMeta.copy(createdAt = System.currentTimeMillis()),
            )
        ExportOutcome(result = result, audit = summary, failure = null)
    } catch (e: Exception) {
        ExportOutcome(result = null, audit = null, failure = e.messageOf())
    }
