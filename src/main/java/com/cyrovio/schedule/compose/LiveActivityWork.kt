/*
 * Keeps at most one uniquely named periodic WorkManager job that runs LiveActivityWorker,
 * enqueuing it when apply gets true and cancelling it when apply gets false.
 */
package com.cyrovio.schedule.compose

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object LiveActivityWork {
    const val UNIQUE_NAME = "campus_live_activity_work"

    fun apply(context: Context, enabled: Boolean) {
        if (!enabled) {
            cancel(context)
            return
        }

        enqueue(context)
    }

    private fun enqueue(context: Context) {
        // Fifteen minutes is the shortest repeat interval WorkManager accepts for periodic work.
        val request = PeriodicWorkRequestBuilder<LiveActivityWorker>(15, TimeUnit.MINUTES)
            .build()

        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            UNIQUE_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            request,
        )
    }

    private fun cancel(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_NAME)
    }
}
