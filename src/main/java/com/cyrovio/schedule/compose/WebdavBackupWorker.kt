/*
 * Runs one WebDAV backup as a WorkManager job. It reads the backup settings from AhutCore, uploads
 * the exported JSON under the name from fileName(), and stores a status line through
 * WebdavBackupScheduler.record for every outcome.
 */
package com.cyrovio.schedule.compose

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.cyrovio.schedule.core.AhutCore

class WebdavBackupWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val core = AhutCore(applicationContext)
        val prefs = core.prefs
        // A blank address returns success rather than retry, so an unconfigured backup is not
        // rescheduled.
        if (core.backup.webDavAddress.isBlank()) {
            WebdavBackupScheduler.record(prefs, "未配置 WebDAV 地址，已跳过")
            return Result.success()
        }
        return try {
            // runCatching discards any failure of resolve(), so the upload goes ahead regardless.
            runCatching { core.endpoints.resolve() }
            val client = core.backup.createClient(core.apiClient)
            client.ensureDirectory()
            val fileName = core.backup.fileName()
            client.put(fileName, core.backup.exportJson())
            WebdavBackupScheduler.record(prefs, "已上传备份：$fileName")
            Result.success()
        } catch (e: Exception) {
            WebdavBackupScheduler.record(prefs, "失败：${e.message}")
            // Any exception in the upload steps asks WorkManager to retry later.
            Result.retry()
        }
    }
}
