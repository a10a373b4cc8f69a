/*
 * Runs the live activity reschedule as a background job and swallows any failure, so WorkManager
 * always records success and never schedules a retry.
 */
package com.cyrovio.schedule.compose

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.cyrovio.schedule.core.live.LiveActivityScheduler

class LiveActivityWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        runCatching {
            LiveActivityScheduler.reschedule(applicationContext)
        }
        // 即使抛错也返回 success。
        return Result.success()
    }
}
