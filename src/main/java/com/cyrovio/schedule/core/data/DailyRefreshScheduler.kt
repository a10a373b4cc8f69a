/*
 * Arms two AlarmManager alarms per refresh round, an exact one at the point from nextFireAtMillis
 * and an inexact fallback eight minutes later, both sending ACTION_REFRESH to
 * DailyRefreshReceiver. The receiver calls reschedule on each delivery, which cancels both and
 * arms the following round, so once the exact alarm is delivered the fallback for that point is
 * dropped. runSync is the work each delivery does, and it reports only through the log.
 */
package com.cyrovio.schedule.core.data

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.cyrovio.schedule.core.AhutCore
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * 定点后台刷新调度器：用 [AlarmManager] 在 [DailyCache.REFRESH_HOURS] 的各时点触发
 * [DailyRefreshReceiver]，并在其后 [FALLBACK_DELAY_MS] 另排一个非精确的兜底闹钟。
 */
object DailyRefreshScheduler {

    const val ACTION_REFRESH = "com.cyrovio.schedule.core.data.action.DAILY_REFRESH"
    private const val TAG = "AhutDailyRefresh"

    /** 兜底闹钟相对精确闹钟的延后（8 分钟）；两档闹钟用不同 request code 区分。 */
    private const val FALLBACK_DELAY_MS = 480_000L
    private const val REQUEST_EXACT = 0x20260921
    private const val REQUEST_FALLBACK = 0x20260922

    /**
     * 今明两天中晚于 [now] 的第一个刷新时点；都不满足时取 [now] 一小时后。
     */
    fun nextFireAtMillis(now: Long = System.currentTimeMillis(), zone: ZoneId = ZoneId.systemDefault()): Long {
        val today = LocalDate.now(zone)
        // 依次检查今天、明天的各刷新时点。
        for (offset in 0L until 2L) {
            val day = today.plusDays(offset)
            for (hour in DailyCache.REFRESH_HOURS) {
                val atMillis = ZonedDateTime.of(day, LocalTime.of(hour, 0), zone)
                    .toInstant().toEpochMilli()
                // Example with hours 9 and 15: at 16:00 both of today's points have passed, so
                // tomorrow 09:00 is returned.
                if (atMillis > now) return atMillis
            }
        }
        // Reached only when no point today or tomorrow lies after now, e.g. with an empty
        // REFRESH_HOURS.
        return now + 3_600_000L
    }

    /** 重排下一轮定点闹钟（精确 + 兜底）；AlarmManager 不可用时只记日志。 */
    fun schedule(context: Context) {
        val appCtx = context.applicationContext
        val alarm = appCtx.getSystemService(AlarmManager::class.java) ?: run {
            Log.w(TAG, "系统闹钟服务不可用，无法排教务定点刷新")
            return
        }
        val triggerAt = nextFireAtMillis(System.currentTimeMillis())
        val exactIntent = alarmIntent(appCtx, REQUEST_EXACT)
        val fallbackIntent = alarmIntent(appCtx, REQUEST_FALLBACK)
        // Cancelling first matters because setAlarm skips times already past; without it an alarm
        // from an earlier round could stay armed.
        alarm.cancel(exactIntent)
        alarm.cancel(fallbackIntent)
        setAlarm(appCtx, alarm, triggerAt, exactIntent, exact = true)
        setAlarm(appCtx, alarm, triggerAt + FALLBACK_DELAY_MS, fallbackIntent, exact = false)
        Log.d(TAG, "已排教务定点刷新：" + triggerAt + "（兜底 " + (triggerAt + FALLBACK_DELAY_MS) + "）")
    }

    /** 取消两档闹钟（含兜底）。 */
    fun cancel(context: Context) {
        val appCtx = context.applicationContext
        val alarm = appCtx.getSystemService(AlarmManager::class.java) ?: return
        alarm.cancel(alarmIntent(appCtx, REQUEST_EXACT))
        alarm.cancel(alarmIntent(appCtx, REQUEST_FALLBACK))
    }

    /** 重排：[schedule] 先 cancel 后排，可重复调用。 */
    fun reschedule(context: Context) = schedule(context)

    /**
     * 执行一次自动同步（[AhutCore.autoSync]）并记录结果；异常只记日志。
     */
    suspend fun runSync(context: Context) {
        try {
            // A fresh AhutCore is built per run from the application context; any Exception stops
            // here, so the receiver's finally only has to call finish.
            val core = AhutCore(context.applicationContext)
            val result = core.autoSync.runAutoSync(false)
            Log.d(TAG, "定点刷新结果：ok=" + result.ok + " didSync=" + result.didSync + " " + result.message)
        } catch (e: Exception) {
            Log.w(TAG, "定点刷新异常：" + e.message)
        }
    }

    private fun setAlarm(
        context: Context,
        alarm: AlarmManager,
        triggerAt: Long,
        pending: PendingIntent,
        exact: Boolean,
    ) {
        // 已过去的时点不排。
        if (triggerAt <= System.currentTimeMillis()) return
        // API 31+ 未获精确闹钟权限时退为非精确闹钟。
        val canExact = Build.VERSION.SDK_INT < 31 || alarm.canScheduleExactAlarms()
        // Only the exact slot, with permission or below API 31, uses setExactAndAllowWhileIdle;
        // the fallback always goes inexact.
        try {
            if (exact && canExact) {
                alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending)
            } else {
                alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending)
            }
        } catch (se: SecurityException) {
            Log.w(TAG, "精确闹钟被拒，退化为 set：${se.message}")
            // Plain set is not delivered during Doze; an error here is swallowed, leaving no alarm
            // for this slot.
            runCatching { alarm.set(AlarmManager.RTC_WAKEUP, triggerAt, pending) }
        }
    }

    private fun alarmIntent(context: Context, requestCode: Int): PendingIntent {
        val intent = Intent(context, DailyRefreshReceiver::class.java).setAction(ACTION_REFRESH)
        // The request code keeps the exact and fallback PendingIntents apart although their
        // Intents are identical; FLAG_UPDATE_CURRENT reuses an existing one, and API 31+ requires
        // stating mutability, hence FLAG_IMMUTABLE.
        return PendingIntent.getBroadcast(
            context, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}
