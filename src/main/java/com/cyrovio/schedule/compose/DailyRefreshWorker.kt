/*
 * Runs one auto sync as a background WorkManager job; an ok result ends the job, and anything else
 * asks for a retry.
 */
package com.cyrovio.schedule.compose

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.cyrovio.schedule.core.AhutCore

class DailyRefreshWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        return try {
            val core = AhutCore(applicationContext)
            val result = core.autoSync.runAutoSync(false)
            if (result.ok) Result.success() else Result.retry()
        } catch (e: Exception) {
            // Exceptions, including any thrown while building AhutCore, also retry rather than
            // fail.
            Result.retry()
        }
    }
}
