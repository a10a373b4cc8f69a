package com.cyrovio.schedule.core.live

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** 灵动岛闹钟与删除广播落点：TICK → 重算；DELETE（滑掉 / 「取消本次」）→ 本节课不再提示。 */
class LiveActivityAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            LiveActivityScheduler.ACTION_TICK -> LiveActivityScheduler.handleTick(context)
            LiveActivityScheduler.ACTION_DELETE -> LiveActivityScheduler.handleDelete(context, intent)
        }
    }
}
