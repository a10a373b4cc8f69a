/*
 * Schedules, cancels and reports periodic WebDAV backups through WorkManager. apply() picks
 * enqueue or cancel, and both target one unique work name, so repeated calls replace the work
 * rather than stack it. record() stores the run time and result in preferences, and lastRunText()
 * turns them into display text.
 */
package com.cyrovio.schedule.compose

import android.content.Context

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import com.cyrovio.schedule.core.storage.AppPreferences

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/** 周期 WebDAV 备份调度：仅 WorkManager PeriodicWorkRequest。 */
object WebdavBackupScheduler {

    const val UNIQUE_NAME = "campus_webdav_auto_backup_work"
    const val KEY_LAST_AT = "campus_webdav_auto_last_at"
    const val KEY_RESULT = "campus_webdav_auto_result"

    /** 重建定时任务：enabled 时按间隔入队，否则取消。 */
    fun apply(context: Context, enabled: Boolean, intervalHours: Int) {
        if (enabled) enqueue(context, intervalHours) else cancel(context)
    }

    fun enqueue(context: Context, intervalHours: Int) {
        // The interval is clamped to 6..168 hours, so 2 becomes 6 and 200 becomes 168.
        val hours = intervalHours.coerceIn(6, 168).toLong()
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val request = PeriodicWorkRequest.Builder(WebdavBackupWorker::class.java, hours, TimeUnit.HOURS)
            .setConstraints(constraints)
            .build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            UNIQUE_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            request,
        )
    }

    fun cancel(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_NAME)
    }

    /** 写入本次执行时间与结果。 */
    fun record(prefs: AppPreferences, result: String) {
        prefs.putString(KEY_LAST_AT, System.currentTimeMillis().toString())
        prefs.putString(KEY_RESULT, result)
    }

    /** 生成“上次自动备份”的展示文本，未运行过返回“尚未执行”。 */
    fun lastRunText(prefs: AppPreferences): String {
        val at = prefs.getString(KEY_LAST_AT)?.toLongOrNull() ?: 0L
        // A missing, non-numeric or non-positive timestamp counts as never run.
        if (at <= 0L) return "尚未执行"
        val fmt = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
        val time = fmt.format(Date(at))
        val result = prefs.getString(KEY_RESULT).orEmpty()
        // Without a stored result, only the formatted time is shown.
        return if (result.isEmpty()) time else "$time · $result"
    }
}
