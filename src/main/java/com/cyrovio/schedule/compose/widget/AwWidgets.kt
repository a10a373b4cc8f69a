/*
 * Keeps every installed home-screen widget current and arms one wake-up alarm for the next redraw.
 * refreshAll walks each AwVariant, looks up its provider's instance ids and hands non-empty sets
 * to update, which loads one snapshot, renders each id at each of its render sizes and then calls
 * scheduleNextAlarm. That method cancels the alarm when no instance is installed; otherwise it
 * takes the earliest time from nextTriggerMillis and stores it in prefs. The alarm broadcasts
 * ACTION_REFRESH, which isRefreshAction accepts alongside system time, boot and configuration
 * events.
 */
package com.cyrovio.schedule.compose.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.cyrovio.schedule.core.AhutCore
import com.cyrovio.schedule.core.live.LiveActivityScheduler
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

internal object AwWidgets {
    fun refreshAll(context: Context) {
        val appContext = context.applicationContext
        // If the manager is unavailable the whole refresh is skipped, healLiveActivity included.
        val manager = AppWidgetManager.getInstance(appContext) ?: return
        for (variant in AwVariant.entries) {
            // Each variant is wrapped on its own, so an exception for one provider is discarded
            // and the remaining variants still update.
            runCatching {
                val provider = ComponentName(appContext, providerFor(variant))
                val ids = manager.getAppWidgetIds(provider)
                if (ids.isNotEmpty()) {
                    update(appContext, manager, ids, variant)
                }
            }
        }
        // Runs after the widget loop even when no widget is installed.
        healLiveActivity(appContext)
    }

    private fun healLiveActivity(context: Context) {
        // 灵动岛开启时重新调度其 alarm。
        runCatching {
            // Any exception from reading prefs or rescheduling is discarded by the surrounding
            // runCatching.
            if (AhutCore(context).prefs.liveActivityEnabled) {
                LiveActivityScheduler.reschedule(context)
            }
        }
    }

    const val ACTION_REFRESH = "com.cyrovio.schedule.compose.widget.ACTION_REFRESH"
    const val EXTRA_WIDGET_ROUTE = "ahut_widget_route"

    /**
     * The same request code and intent make refreshPending match the earlier PendingIntent, so
     * each new alarm replaces the previous one and cancel finds it.
     */
    private const val REQUEST_REFRESH = 7410

    /**
     * 是否为需要刷新桌面小组件的广播：自刷新，或时间 / 日期 / 时区 / 开机 / 升级 / 配置变化等系统事件。
     */
    internal fun isRefreshAction(action: String?): Boolean =
        action == ACTION_REFRESH ||
            action == Intent.ACTION_BOOT_COMPLETED ||
            action == Intent.ACTION_TIME_CHANGED ||
            action == Intent.ACTION_DATE_CHANGED ||
            action == Intent.ACTION_TIMEZONE_CHANGED ||
            action == Intent.ACTION_MY_PACKAGE_REPLACED ||
            action == Intent.ACTION_CONFIGURATION_CHANGED

    internal fun update(context: Context, manager: AppWidgetManager, ids: IntArray, variant: AwVariant) {
        if (ids.isEmpty()) return
        // Loaded once per call and shared by every id and by the alarm computation that follows.
        val snapshot = loadSnapshot(context)
        // 单个 widget 实例渲染失败不影响其余实例的刷新。
        for (id in ids) {
            runCatching {
                val sizes = awRenderSizes(manager, id, variant)
                // One view tree per render size; the resulting size-to-views list is passed to
                // awResponsiveViews for the instance.
                val viewMap = sizes.map { it to AwRenderer.buildViews(context, snapshot, variant, it) }
                manager.updateAppWidget(id, awResponsiveViews(viewMap))
            }
        }
        // Runs after every update call, even if all renders failed.
        scheduleNextAlarm(context, snapshot)
    }

    private fun providerFor(variant: AwVariant): Class<*> = when (variant) {
        AwVariant.TODAY_LARGE -> AwTodayCoursesProvider::class.java
        AwVariant.TODAY_SQUARE -> AwTodaySquareProvider::class.java
        AwVariant.TODAY_TOMORROW -> AwTodayTomorrowProvider::class.java
        AwVariant.WEEK -> AwWeekProvider::class.java
        AwVariant.ASSISTANT -> AwAssistantProvider::class.java
    }

    private fun scheduleNextAlarm(context: Context, snapshot: AwSnapshot) {
        val manager = AppWidgetManager.getInstance(context) ?: return
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val pendingIntent = refreshPending(context)

        // Covers all variants, not only the one just updated, so the alarm serves every installed
        // widget.
        val installedTargets = AwVariant.entries
            .map { variant -> variant to manager.getAppWidgetIds(ComponentName(context, providerFor(variant))) }
            .filter { (_, ids) -> ids.isNotEmpty() }
        if (installedTargets.isEmpty()) {
            // With no widgets left, any pending refresh alarm is removed and nothing is stored in
            // prefs.
            runCatching { alarmManager.cancel(pendingIntent) }
            return
        }

        val prefs = AhutCore(context.applicationContext).prefs
        val triggerMillis = nextTriggerMillis(
            snapshot,
            manager,
            installedTargets,
            prefs.widgetRefreshEnabled,
            prefs.widgetRefreshMinutes,
        )

        try {
            // On Android 12 and later without the exact-alarm grant, an inexact alarm is used,
            // which the system may deliver later than triggerMillis.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMillis, pendingIntent)
            } else {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMillis, pendingIntent)
            }
        } catch (_: SecurityException) {
            // If the exact call is refused at runtime, fall back to the inexact variant; a failure
            // there is ignored.
            runCatching { alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMillis, pendingIntent) }
        }
        // 记录下次刷新时间。
        runCatching { AhutCore(context.applicationContext).prefs.widgetNextRefreshAt = triggerMillis }
    }

    /** 是否能用精确闹钟。SCHEDULE_EXACT_ALARM 是特殊权限，需用户在系统设置中授权。 */
    fun canScheduleExactAlarms(context: Context): Boolean {
        // Before Android 12 no grant is required, so exact alarms are always reported available.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return false
        return alarmManager.canScheduleExactAlarms()
    }

    /** 打开系统 exact-alarm 授权页；低版本系统打开应用详情页。 */
    fun openExactAlarmSettings(context: Context) {
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
        } else {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.parse("package:${context.packageName}"))
        }
        // NEW_TASK is needed because the context may not be an activity; a failure to start the
        // activity is ignored.
        runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

    private fun refreshPending(context: Context): PendingIntent {
        val intent = Intent(context, AwRefreshReceiver::class.java)
            .setAction(ACTION_REFRESH)
        return PendingIntent.getBroadcast(
            context,
            REQUEST_REFRESH,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    private fun nextTriggerMillis(
        snapshot: AwSnapshot,
        manager: AppWidgetManager,
        installedTargets: List<Pair<AwVariant, IntArray>>,
        refreshEnabled: Boolean,
        refreshMinutes: Int,
    ): Long {
        val zone = ZoneId.systemDefault()
        val nowDate = LocalDate.now(zone)
        val nowTime = LocalTime.now(zone)
        // 锚定到"今天或明天"（22:00 后切到明天）。
        val baseDate = if (nowTime >= LocalTime.of(22, 0)) nowDate.plusDays(1) else nowDate
        val baseTime = if (baseDate == nowDate) nowTime else LocalTime.MIN

        // 1) baseDate 当天下一个课程 / 考试 / 事件的起止时刻，+2s。
        val courseTimes = awCoursesForDate(snapshot, baseDate)
            .flatMap { course -> listOfNotNull(awCourseStart(snapshot, course), awCourseEnd(snapshot, course)) }
        val examTimes = awExamEntries(snapshot, baseDate).flatMap { listOfNotNull(it.start, it.end) }
        val eventTimes = awEventEntries(snapshot, baseDate).flatMap { listOfNotNull(it.start, it.end) }
        // Only times strictly after baseTime count; the earliest wins, or null when the base date
        // has none left.
        val nextEventTime = (courseTimes + examTimes + eventTimes)
            .filter { it.isAfter(baseTime) }
            .minOrNull()
        val nextEventTriggerMillis = nextEventTime
            ?.let { ZonedDateTime.of(baseDate, it, zone).plusSeconds(2).toInstant().toEpochMilli() }

        // 2) 时段边界：22:00 后为次日 00:00 + 2s，6:00 前为当天 6:00 + 2s，否则为当天 22:00。
        val midnightMillis = if (nowTime >= LocalTime.of(22, 0)) {
            ZonedDateTime.of(nowDate.plusDays(1), LocalTime.MIDNIGHT, zone).plusSeconds(2).toInstant().toEpochMilli()
        } else if (nowTime < LocalTime.of(6, 0)) {
            ZonedDateTime.of(nowDate, LocalTime.of(6, 0), zone).plusSeconds(2).toInstant().toEpochMilli()
        } else {
            ZonedDateTime.of(nowDate, LocalTime.of(22, 0), zone).toInstant().toEpochMilli()
        }

        // 3) 用户开启的定时刷新，间隔限制在 15~360 分钟。
        val refreshMillis = if (refreshEnabled) {
            // A setting of 5 minutes becomes 15 and 500 becomes 360, counted from now.
            ZonedDateTime.now(zone).plusMinutes(refreshMinutes.coerceIn(15, 360).toLong()).toInstant().toEpochMilli()
        } else null

        // 4) 课程轮播的下一次翻页时刻。
        val rotationMillis = nextRotationTickMillis(snapshot, manager, installedTargets)

        // The rotation tick is compared separately; when it is null, Long.MAX_VALUE lets composite
        // win.
        val composite = listOfNotNull(nextEventTriggerMillis, midnightMillis, refreshMillis)
            .minOrNull() ?: midnightMillis
        // 取所有候选中最早的时刻。
        return minOf(composite, rotationMillis ?: Long.MAX_VALUE)
    }

    /**
     * 若有 widget 实例今日（今明两日形态取两天中较多者）的候选课程数超过其可显示容量，
     * 返回下一次轮播翻页时刻（按 rotateIntervalMillis 取整，+1s）；否则返回 null。
     */
    private fun nextRotationTickMillis(
        snapshot: AwSnapshot,
        manager: AppWidgetManager,
        installedTargets: List<Pair<AwVariant, IntArray>>,
    ): Long? {
        val intervalMillis = snapshot.rotateIntervalMillis
        // A zero or negative interval turns rotation scheduling off.
        if (intervalMillis <= 0L) return null
        val today = LocalDate.now()
        val now = LocalTime.now()
        // Both counts are computed once and reused for every instance.
        val todayCount = AwRotation.entries(snapshot, today, now).size
        val tomorrowCount = AwRotation.entries(snapshot, today.plusDays(1), now).size
        var anyTick = false
        outer@ for ((variant, ids) in installedTargets) {
            for (id in ids) {
                val sizes = awRenderSizes(manager, id, variant)
                // Capacity is the smallest across the instance's render sizes; an instance with no
                // sizes is skipped.
                val capacity = sizes.minOfOrNull { variantCapacity(variant, it) } ?: continue
                val maxAll = when (variant) {
                    AwVariant.TODAY_LARGE, AwVariant.TODAY_SQUARE -> todayCount
                    AwVariant.TODAY_TOMORROW -> maxOf(todayCount, tomorrowCount)
                    AwVariant.WEEK, AwVariant.ASSISTANT -> 0
                }
                // One overflowing instance is enough to need a tick, so the search stops.
                if (maxAll > capacity) { anyTick = true; break@outer }
            }
        }
        if (!anyTick) return null
        val nowMillis = System.currentTimeMillis()
        // With a 60000 ms interval and now at 125500, floored is 120000 and the result is 181000,
        // one second after the next interval boundary counted from the epoch.
        val floored = nowMillis / intervalMillis * intervalMillis
        return floored + intervalMillis + 1_000L
    }

    /** 各形态在给定尺寸下最多可显示的课程数。 */
    private fun variantCapacity(variant: AwVariant, size: AwSize): Int = when (variant) {
        AwVariant.TODAY_LARGE -> awCoursesMetrics(size, false, 99, 1f).maxCourses
        AwVariant.TODAY_SQUARE -> awCoursesMetrics(size, true, 99, 1f).maxCourses
        AwVariant.TODAY_TOMORROW -> awTodayTomorrowMetrics(size, 1f).maxCoursesPerDay
        // WEEK/ASSISTANT 没有课程轮播，容量视为无限。
        AwVariant.WEEK, AwVariant.ASSISTANT -> Int.MAX_VALUE
    }
}
