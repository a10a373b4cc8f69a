/*
 * Handles each refresh alarm by arming the next round before syncing, so a failing sync does not
 * stop the next alarm being set.
 */
package com.cyrovio.schedule.core.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 定点刷新闹钟的广播接收者：先重排下一轮闹钟，再借 `goAsync` 在 IO 协程里执行
 * [DailyRefreshScheduler.runSync]，结束后无论成败都调用 finish。
 */
class DailyRefreshReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        val appCtx = context.applicationContext
        // 先重排下一轮闹钟，再同步刷新；重排失败不影响刷新。
        runCatching { DailyRefreshScheduler.reschedule(appCtx) }
        // goAsync keeps the broadcast alive after onReceive returns; finish sits in finally so it
        // runs even if runSync throws or the coroutine is cancelled.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                DailyRefreshScheduler.runSync(appCtx)
            } finally {
                runCatching { pending.finish() }
            }
        }
    }
}
