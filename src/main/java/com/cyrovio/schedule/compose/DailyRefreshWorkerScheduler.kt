/*
 * Registers and cancels a WorkManager periodic job that runs DailyRefreshWorker every six hours
 * while a network connection is available. The job is keyed by one unique name, so enqueue and
 * cancel address the same job. scheduleJwDailyRefresh pairs it with DailyRefreshScheduler so that
 * both are set up in one call.
 */
package com.cyrovio.schedule.compose

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.cyrovio.schedule.core.data.DailyRefreshScheduler
import java.util.concurrent.TimeUnit

object DailyRefreshWorkerScheduler {
    const val UNIQUE_NAME = "campus_jw_daily_refresh_work"
    private const val PERIOD_HOURS = 6L

    fun enqueue(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val request = PeriodicWorkRequest.Builder(
            DailyRefreshWorker::class.java,
            PERIOD_HOURS,
            TimeUnit.HOURS
        )
            .setConstraints(constraints)
            .build()

        // KEEP leaves an already enqueued job with this name untouched, so repeated calls do not
        // reset its period.
        WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
            UNIQUE_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request
        )
    }

    fun cancel(context: Context) {
        WorkManager.getInstance(context.applicationContext).cancelUniqueWork(UNIQUE_NAME)
    }
}

/** 教务每日后台刷新：定点闹钟（[DailyRefreshScheduler]）为主，周期任务兜底；重复调用只重排，不叠加。 */
internal fun scheduleJwDailyRefresh(context: Context) {
    DailyRefreshScheduler.schedule(context)
    DailyRefreshWorkerScheduler.enqueue(context)
}
