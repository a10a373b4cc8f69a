/*
 * Shows one ongoing course notification for the lesson in progress or starting within 30 minutes,
 * and re-evaluates it through a single self-rescheduling alarm. reschedule reads today's lessons
 * through ReminderScheduler and builds a Status. It then either starts
 * LiveActivityForegroundService (posting directly if that call throws) or stops everything and
 * arms the next wake-up. State shared between calls lives in AppPreferences: the enable flag, chip
 * mode, last error, one dismissed course key and three promotion flags that are read back after
 * posting. Alarm ticks and swipe or cancel broadcasts are addressed to LiveActivityAlarmReceiver
 * with ACTION_TICK and ACTION_DELETE, and handleTick and handleDelete are the matching entry
 * points.
 */
package com.cyrovio.schedule.core.live

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.cyrovio.schedule.core.R
import com.cyrovio.schedule.core.reminder.ReminderScheduler
import com.cyrovio.schedule.core.storage.AppPreferences
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.ceil

/**
 * 课程灵动岛（Live Activities）。
 *
 * 设计约束：
 * - 仅 Android 16（API 36）系统提升为“灵动岛/实时状态胶囊”；非 16 设备自动降级为普通前台常驻通知。
 * - 通知渠道静音无震动，声音/可见性遵循系统与厂商策略。
 * - 灵动岛胶囊内显示分钟倒计时、课程名称或教室地点（由用户在“灵动岛设置”里选择）。
 *
 * 通知行为：
 * - 开启后：仅在「课前 ≤ 30 分钟」或「上课中」出现一条常驻通知（`setOngoing`）。
 * - 关闭/非上课时段：取消通知，并通过 AlarmManager 定时（间隔 ≥ 1 分钟）检查是否需要重新出现。
 * - 滑掉或点击「取消本次」：由删除广播记录 dismissed courseKey，本节课后续刷新不再提示。
 */
object LiveActivityScheduler {

    private const val TAG = "AhutLiveActivity"

    /** SharedPreferences key：胶囊显示模式。*/
    private const val KEY_CHIP_MODE = "campus_live_activity_chip_mode"

    /** SharedPreferences key：最近一次错误信息（用于设置页诊断卡片）。*/
    private const val KEY_LAST_ERROR = "campus_live_activity_last_error"

    /** SharedPreferences key：用户从系统通知滑掉后记录的 courseKey，本节课不再自动弹出。*/
    private const val KEY_DISMISSED_COURSE = "campus_live_activity_dismissed_course"

    /** SharedPreferences key：当前通知是否具备 Android 16 可提升（promotable）特征。*/
    private const val KEY_PROMOTABLE = "campus_live_activity_promotable"

    /** SharedPreferences key：当前通知是否已经以状态栏灵动岛（promoted ongoing）形式展示。*/
    private const val KEY_PROMOTED = "campus_live_activity_promoted"

    /** SharedPreferences key：当前通知是否带有 promoted ongoing 申请标记。*/
    private const val KEY_REQUESTED = "campus_live_activity_promotion_requested"

    /** 单一前台常驻通知 id：恒定，避免课程切换时重复弹出。*/
    const val NOTIFICATION_ID: Int = 1279874628

    /** 恒定 PendingIntent requestCode，确保 notify 同 id 时点击/删除意图稳定。*/
    private const val REQUEST_TICK = 539365401
    /**
     * Each PendingIntent kind has its own request code. The delete broadcast and the cancel action
     * target the same receiver and action, so under FLAG_UPDATE_CURRENT they differ only by this
     * code. REQUEST_TICK is shared by the content activity intent and the alarm broadcast, which
     * are different PendingIntent types.
     */
    private const val REQUEST_DELETE = 539365408
    private const val REQUEST_ROUTE_TODAY = 539365409
    private const val REQUEST_ACTION_CANCEL = 539365411

    /** 闹钟 tick Action：触发下一次重算。*/
    const val ACTION_TICK = "com.cyrovio.schedule.core.live.TICK"

    /** 删除通知 / 「取消本次」广播 Action。*/
    const val ACTION_DELETE = "com.cyrovio.schedule.core.live.DELETE"

    /** Delete PendingIntent 附带的 courseKey extra。*/
    const val EXTRA_COURSE_KEY = "com.cyrovio.schedule.core.live.COURSE_KEY"

    /** 启动 App 时携带的页面路由 extra。*/
    const val EXTRA_ROUTE = "ahut_widget_route"

    /**
     * Route value the schedule action passes under EXTRA_ROUTE when it launches the app.
     */
    const val ROUTE_TODAY = "today"
    const val ROUTE_CHECKIN = "checkin"

    /** 通知超时宽限（毫秒）：下课或开课时刻之后再保留的时长；也是示例预览的时长。*/
    private const val STALE_GRACE_MS = 180_000L

    /** 单次闹钟唤醒的最小间隔。*/
    private const val MIN_WAKE_MS = 60_000L

    /** 课前提醒可出现在灵动岛上的最晚提前量 */
    private const val BEFORE_CLASS_LEAD_MS = 30 * 60_000L

    /** Android 16 的 API 级别。*/
    private const val SDK_ANDROID_16 = 36

    private const val CHANNEL_NAME = "课程灵动岛（实时活动）"

    /** 当前静音渠道；启动时删除 v1。*/
    const val CHANNEL_ID = "campus_live_activity_v2"

    /** 旧版渠道；仅用于启动/重建渠道时删除，不再向该渠道发送通知。*/
    private const val LEGACY_CHANNEL_ID = "campus_live_activity"

    /** Android 16 shortCriticalText extras key。*/
    private const val EXTRA_SHORT_CRITICAL_TEXT = "android.shortCriticalText"

    /** Notification.EXTRA_REQUEST_PROMOTED_ONGOING 的字符串形式（API 36）。*/
    private const val EXTRA_REQUEST_PROMOTED = "android.requestPromotedOngoing"

    /**
     * Formats lesson start and end as 24-hour "HH:mm" for timeText. DateTimeFormatter is
     * immutable, so one instance serves every call.
     */
    private val timeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
    /**
     * Bound to the main looper, so the delayed promotion probe runs on the main thread whatever
     * thread posted it.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    /** 胶囊显示模式（用于「灵动岛设置」）。*/
    enum class ChipMode(val label: String) {
        // Constants are stored by name in preferences. Renaming one makes a stored value fail
        // valueOf, and chipMode then falls back to COUNTDOWN.
        COUNTDOWN("倒计时"),
        COURSE_NAME("课程名"),
        LOCATION("教室地点"),
    }

    /** 读取用户目前开启灵动岛的意愿（真实控制开关在 [AppPreferences.liveActivityEnabled]）。*/
    fun isEnabled(context: Context): Boolean = prefs(context).liveActivityEnabled

    /** 读取胶囊显示模式；默认倒计时。*/
    fun chipMode(context: Context): ChipMode {
        // A missing preference becomes "". Blank maps to COUNTDOWN, and an unknown name makes
        // valueOf throw, which runCatching also turns into COUNTDOWN.
        val raw = prefs(context).getString(KEY_CHIP_MODE).orEmpty()
        return runCatching { if (raw.isBlank()) ChipMode.COUNTDOWN else ChipMode.valueOf(raw) }
            .getOrDefault(ChipMode.COUNTDOWN)
    }

    fun setChipMode(context: Context, mode: ChipMode) {
        prefs(context.applicationContext).putString(KEY_CHIP_MODE, mode.name)
    }

    /** 最近一次错误（若真机读不到通知 / Android 16 设置页拒绝等）。*/
    fun lastError(context: Context): String? = prefs(context).getString(KEY_LAST_ERROR)

    /**
     * A null or blank message removes the stored error. reschedule and postPreview pass null on
     * each pass that gets past the permission check, so the diagnostic card shows only a current
     * problem.
     */
    private fun recordError(context: Context, message: String?) {
        val p = prefs(context)
        if (message.isNullOrBlank()) p.remove(KEY_LAST_ERROR)
        else p.putString(KEY_LAST_ERROR, message)
    }

    /** 清除用户通过通知滑掉后记录的 courseKey。*/
    fun clearDismissed(context: Context) {
        prefs(context.applicationContext).remove(KEY_DISMISSED_COURSE)
    }

    /** 该节课是否已被用户滑掉。*/
    internal fun isCourseDismissed(context: Context, courseKey: String): Boolean =
        dismissedCourse(context) == courseKey

    /** 用户是否允许当前系统为本应用发送 promoted ongoing；Android 16-only。*/
    fun canPromote(context: Context): Boolean {
        // Below API 36 there is no promotion, so this returns false without touching the
        // notification manager.
        if (Build.VERSION.SDK_INT < SDK_ANDROID_16) return false
        return runCatching {
            // canPostPromotedNotifications is called by reflection. A missing method, a null
            // manager or any result other than true all end as false.
            context.getSystemService(NotificationManager::class.java)?.let { NotificationManager::class.java.getMethod("canPostPromotedNotifications").invoke(it) } == true
        }.getOrDefault(false)
    }

    /**
     * 当前通知是否具备 Android 16 promoted ongoing 的可提升特征。
     *
     * 由 [refreshPromotionState] 写入 [KEY_PROMOTABLE]；实际是否提升由系统决策，应用层无法强制。
     */
    fun isPromotable(context: Context): Boolean =
        prefs(context).getBoolean(KEY_PROMOTABLE, false)

    /** 当前通知是否已被系统提升为 promoted ongoing。Android 16+ 才有意义。*/
    fun isPromoted(context: Context): Boolean =
        prefs(context).getBoolean(KEY_PROMOTED, false)

    /** 当前通知是否带有 promoted ongoing 申请标记。*/
    fun isPromotionRequested(context: Context): Boolean =
        prefs(context).getBoolean(KEY_REQUESTED, false)

    /**
     * Matches on the fixed NOTIFICATION_ID alone, so a notification counts whether the service or
     * the direct fallback posted it. A failing activeNotifications read yields false.
     */
    fun hasActiveNotification(context: Context): Boolean {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return false
        return runCatching { manager.activeNotifications.any { it.id == NOTIFICATION_ID } }.getOrDefault(false)
    }

    /**
     * Resets all three promotion flags. stopIslandService calls this after cancelling, and
     * refreshPromotionState calls it when no notification is found, so the settings screen stops
     * reporting promotion once the notification is gone.
     */
    internal fun clearPromotionState(context: Context) {
        prefs(context.applicationContext).apply {
            putBoolean(KEY_PROMOTABLE, false)
            putBoolean(KEY_PROMOTED, false)
            putBoolean(KEY_REQUESTED, false)
        }
    }

    /** 状态简短摘要（用于「灵动岛设置」首屏）。*/
    fun statusSummary(context: Context): String {
        // When disabled, this returns before any lessons are read.
        if (!isEnabled(context)) return "未开启"
        val status = currentStatus(context, System.currentTimeMillis())
        // currentStatus builds only IN_CLASS or BEFORE_CLASS statuses, so NEXT_DAY reaches the
        // else branch only for a Status built some other way.
        return when {
            status == null -> "当前不在上课或课前 30 分钟内"
            status.phase == Phase.IN_CLASS ->
                "正在上课：${status.name}（还有 ${status.minutesToEnd} 分钟下课）"
            status.phase == Phase.BEFORE_CLASS ->
                "下一节：${status.name}（${status.timeText}，还有 ${status.minutesToStart} 分钟）"
            else ->
                "明日首课：${status.name}（${status.timeText}）"
        }
    }

    /** 按当前 ChipMode 渲染胶囊文本，让状态栏小预览与实通知结果一致。*/
    fun chipTextFor(context: Context, status: Status): String =
        chipTextFor(chipMode(context), status)

    /**
     * Negative minutes clamp to 0. COURSE_NAME falls back to the countdown when the name is blank.
     * LOCATION falls back first to the name, then to the countdown: room "  ", name "Math", 12
     * minutes left gives "Math". Statuses from buildStatus already have a non-blank name.
     */
    fun chipTextFor(mode: ChipMode, status: Status): String {
        val minutes = status.minutesLeft.coerceAtLeast(0L)
        return when (mode) {
            ChipMode.COUNTDOWN -> "${minutes}分钟"
            ChipMode.COURSE_NAME -> status.name.trim().ifBlank { "${minutes}分钟" }
            ChipMode.LOCATION -> status.room.trim().ifBlank {
                status.name.trim().ifBlank { "${minutes}分钟" }
            }
        }
    }

    /**
     * 计算当前应显示的灵动岛状态。
     *
     * - 上课中（`now ∈ [start, end)`）→ [Phase.IN_CLASS]
     * - 课前 [BEFORE_CLASS_LEAD_MS] 内 → [Phase.BEFORE_CLASS]
     * - 其它 → null（表示不显示）
     */
    fun currentStatus(context: Context, nowMillis: Long): Status? {
        // Only the lessons ReminderScheduler returns for the current local date in the system zone
        // are scanned, so a lesson on another date never yields a Status here.
        val zone = ZoneId.systemDefault()
        val today = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate()
        val lessons = ReminderScheduler.lessonsFor(context, today, zone)
        // In-class is checked before before-class. The range is half-open: at exactly endMillis
        // the lesson no longer counts. If lessons overlap, the first match in list order wins.
        val inClass = lessons.firstOrNull {
            nowMillis >= it.startMillis && nowMillis < it.endMillis
        }
        if (inClass != null) {
            return buildStatus(inClass, Phase.IN_CLASS, nowMillis)
        }
        val beforeClass = lessons.firstOrNull {
            val lead = it.startMillis - nowMillis
            // lead must fall in 1..1,800,000 ms inclusive. At lead 0 the lesson is already in
            // class, and a lesson exactly 30 minutes away qualifies. The first match in list order
            // wins, which need not be the nearest lesson.
            lead in 1..BEFORE_CLASS_LEAD_MS
        }
        if (beforeClass != null) {
            return buildStatus(beforeClass, Phase.BEFORE_CLASS, nowMillis)
        }
        return null
    }

    /**
     * Turns a lesson into a Status. Only the minute field for the given phase is filled; the other
     * stays 0. The start and end times are converted in the system zone for timeText, e.g.
     * "08:00-09:40".
     */
    private fun buildStatus(lesson: ReminderScheduler.Lesson, phase: Phase, now: Long): Status {
        val zone = ZoneId.systemDefault()
        val start = Instant.ofEpochMilli(lesson.startMillis).atZone(zone).toLocalTime()
        val end = Instant.ofEpochMilli(lesson.endMillis).atZone(zone).toLocalTime()
        val totalMs = lesson.endMillis - lesson.startMillis
        // Progress is integer percent of elapsed class time. Example: 08:00-09:40 is 6,000,000 ms,
        // and at 08:25 that gives 1,500,000 * 100 / 6,000,000 = 25. A non-positive duration or a
        // before-class phase gives 0, which also avoids dividing by zero.
        val progress = when {
            phase == Phase.IN_CLASS && totalMs > 0L ->
                ((now - lesson.startMillis) * 100 / totalMs).toInt().coerceIn(0, 100)
            else -> 0
        }
        // courseKey ties dismissal to date, start time and name. Changing any of them in the
        // timetable makes a dismissed lesson eligible to show again.
        return Status(
            phase = phase,
            name = lesson.name.ifBlank { "课程" },
            room = lesson.room,
            startMillis = lesson.startMillis,
            endMillis = lesson.endMillis,
            timeText = "${start.format(timeFormatter)}-${end.format(timeFormatter)}",
            minutesToStart = if (phase == Phase.BEFORE_CLASS) {
                // Rounded up and never below 1, so a class 30 s away still shows "1".
                minutesUntil(now, lesson.startMillis)
            } else 0L,
            minutesToEnd = if (phase == Phase.IN_CLASS) {
                minutesUntil(now, lesson.endMillis)
            } else 0L,
            progressPercent = progress,
            courseKey = courseKeyOf(lesson),
        )
    }

    /** 构建示例状态：15 分钟后开课、1 小时后下课的示例课程。*/
    fun buildDemoStatus(nowMillis: Long): Status {
        // The demo starts 15 minutes and ends 60 minutes after nowMillis. minutesToStart is fixed
        // at 15 rather than computed. The prefixed key is unique per build time and tells
        // handleDelete not to store it as dismissed.
        val zone = ZoneId.systemDefault()
        val start = nowMillis + 15 * 60 * 1000L
        val end = nowMillis + 60 * 60 * 1000L
        val startTime = Instant.ofEpochMilli(start).atZone(zone).toLocalTime().format(timeFormatter)
        val endTime = Instant.ofEpochMilli(end).atZone(zone).toLocalTime().format(timeFormatter)
        return Status(
            phase = Phase.BEFORE_CLASS,
            name = "高等数学",
            room = "教一 A101",
            startMillis = start,
            endMillis = end,
            timeText = "$startTime-$endTime",
            minutesToStart = 15L,
            minutesToEnd = 0L,
            progressPercent = 0,
            courseKey = "$PREVIEW_KEY_PREFIX$nowMillis",
        )
    }

    /** 按当前时刻重算示例状态的开课倒计时。*/
    internal fun refreshDemoStatus(demo: Status, nowMillis: Long): Status =
        demo.copy(minutesToStart = minutesUntil(nowMillis, demo.startMillis))

    /**
     * handleDelete skips persisting any key with this prefix, so dismissing a demo never
     * suppresses a real lesson.
     */
    private const val PREVIEW_KEY_PREFIX = "__preview__|"

    /**
     * 立即重算：
     * - 开关关/权限没授：清理通知。
     * - 上课中 / 课前 30 分钟内：显示或更新常驻通知（已被滑掉的本节课除外）。
     * - 其它：取消当前通知，排下一个 tick（下一次可能上课的时间前 30 分钟）。
     */
    fun reschedule(context: Context, clearDismissed: Boolean = false) {
        // The application context is used throughout, so PendingIntents and preferences don't hold
        // on to an activity.
        val appContext = context.applicationContext
        // The channel is ensured before anything can post. On API 26+ a notification whose channel
        // doesn't exist is not shown.
        ensureChannel(appContext)
        // Clearing the dismissal first lets an explicit refresh bring back a lesson the user
        // swiped away.
        if (clearDismissed) {
            clearDismissed(appContext)
        }

        // When disabled, the service, notification and alarm are all stopped and no tick is armed,
        // so nothing wakes until reschedule is called again.
        if (!isEnabled(appContext)) {
            cancelAll(appContext)
            return
        }
        // A missing permission also cancels the alarm. The recorded error stays for the settings
        // card until a later pass clears it.
        if (!ReminderScheduler.canPostNotifications(appContext)) {
            recordError(appContext, "通知权限未授予，灵动岛无法显示")
            cancelAll(appContext)
            return
        }

        val nowMillis = System.currentTimeMillis()
        val status = currentStatus(appContext, nowMillis)
        if (status == null) {
            // 不在上课段：清空当前通知，按课表排下一次 tick。
            recordError(appContext, null)
            stopIslandService(appContext)
            // No status is passed, so the wake time is 30 minutes before the next future lesson,
            // or 00:05 tomorrow.
            armNext(appContext, nextWakeMillis(appContext, nowMillis))
            return
        }

        recordError(appContext, null)
        if (dismissedCourse(appContext) == status.courseKey) {
            // 本节课已被用户滑掉：整节课都不再提示，跳到下一节课看是否进 30 分钟窗。
            stopIslandService(appContext)
            // With the status and its key passed in: during class the wake time is this lesson's
            // end (at least a minute away); before class it is the next future lesson other than
            // this one.
            armNext(appContext, nextWakeMillis(appContext, nowMillis, status, status.courseKey))
            return
        }

        // Always starts with isPreview false, so the notification timeout follows the lesson
        // rather than the demo window.
        startIslandService(appContext, status, isPreview = false)

        // 排下一次 tick：下课或开课时刻，至少间隔 1 分钟。
        val naturalNext = if (status.inClass) status.endMillis else status.startMillis
        // Example: a class at 08:00 with now 07:45 wakes at 08:00, when the phase flips to
        // IN_CLASS. At 07:59:30 the one-minute floor pushes the wake to 08:00:30.
        armNext(appContext, maxOf(naturalNext, nowMillis + MIN_WAKE_MS))
    }

    /**
     * 手动预览用：
     * - 真实课程上课 / 课前 30 分钟内：展示真实状态。
     * - 否则：展示一条 3 分钟的 demo 通知。
     */
    fun postPreview(context: Context): PreviewResult {
        // The dismissal is cleared unconditionally, and the enable switch is not checked before
        // posting, so a preview appears even when the feature is off. Alarms are armed only when
        // it is on.
        val appContext = context.applicationContext
        ensureChannel(appContext)
        clearDismissed(appContext)

        if (!ReminderScheduler.canPostNotifications(appContext)) {
            val msg = "通知权限未授予，请先授予通知权限"
            recordError(appContext, msg)
            return PreviewResult(posted = false, isDemo = false, message = msg)
        }
        recordError(appContext, null)

        val nowMillis = System.currentTimeMillis()
        val status = currentStatus(appContext, nowMillis)
        // A real lesson in range takes priority over the demo.
        if (status != null) {
            startIslandService(appContext, status, isPreview = false)
            // 开关开启时按下课/开课时刻排下一次 tick。
            if (isEnabled(appContext)) {
                val naturalNext = if (status.inClass) status.endMillis else status.startMillis
                armNext(appContext, maxOf(naturalNext, nowMillis + MIN_WAKE_MS))
            }
            return PreviewResult(
                posted = true,
                isDemo = false,
                message = "已拉起当前课程「${status.name}」的灵动岛胶囊",
            )
        }

        // 无课时兜底 demo：3 分钟预览窗口。
        val demo = buildDemoStatus(nowMillis)
        startIslandService(appContext, demo, isPreview = true)
        if (isEnabled(appContext)) {
            // The next wake follows the timetable, not the end of the demo.
            armNext(appContext, nextWakeMillis(appContext, nowMillis))
        }
        return PreviewResult(
            posted = true,
            isDemo = true,
            message = "当前无课，已拉起 3 分钟示例灵动岛预览（请看顶部状态栏；若只出现在通知栏，请点「实时更新权限」授权）",
        )
    }

    /** 灵动岛停止后按课表排下一次唤醒（开关关闭时不排）。*/
    internal fun armNextAfterStop(context: Context) {
        // Does nothing when the feature is disabled, so a stop while disabled leaves no alarm
        // armed.
        val appContext = context.applicationContext
        if (!isEnabled(appContext)) return
        armNext(appContext, nextWakeMillis(appContext, System.currentTimeMillis()))
    }

    /**
     * Picks the next wake time. During class it is the class end. Otherwise it is 30 minutes
     * before the earliest future lesson in the next 8 days, skipping excludeKey, or 00:05 on the
     * next date if none is found. Every result is at least one minute from now. Example: now 10:00
     * and a lesson at 10:20 gives 09:50, which is past, so the result is 10:01, inside the
     * 30-minute window.
     */
    private fun nextWakeMillis(
        context: Context,
        nowMillis: Long,
        status: Status? = null,
        excludeKey: String? = null,
    ): Long {
        if (status?.inClass == true) return maxOf(status.endMillis, nowMillis + MIN_WAKE_MS)
        val zone = ZoneId.systemDefault()
        val today = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate()
        val probeWindowDays = 8L

        // Days are scanned in ascending order and the first day with any lesson after now returns,
        // so the result is the earliest match. Lessons already in progress are filtered out by
        // startMillis > nowMillis.
        for (offset in 0 until probeWindowDays) {
            val lessons = ReminderScheduler.lessonsFor(context, today.plusDays(offset), zone)
                .filter { it.startMillis > nowMillis }
                .filterNot { excludeKey != null && courseKeyOf(it) == excludeKey }
                .minByOrNull { it.startMillis }

            // Despite its name, this holds the single earliest lesson of that day, or null if the
            // day had none left.
            if (lessons != null) {
                return maxOf(
                    lessons.startMillis - 30 * 60 * 1000L,
                    nowMillis + MIN_WAKE_MS,
                )
            }
        }

        // With no lesson in range, the wake is 00:05 on the day after today. That tick re-runs the
        // same 8-day scan.
        val nextMidnight = ZonedDateTime.of(
            today.plusDays(1),
            LocalTime.of(0, 5),
            zone,
        ).toInstant().toEpochMilli()
        return maxOf(nextMidnight, nowMillis + MIN_WAKE_MS)
    }

    /** Alarm 唤醒入口：直接重算或触发重发。*/
    fun handleTick(context: Context) {
        // The stored dismissal is kept, so a swiped lesson stays hidden across ticks.
        reschedule(context, clearDismissed = false)
    }

    /**
     * 用户滑掉常驻通知或点击「取消本次」时调用：
     * 记录本节课 courseKey（示例预览键除外），停止灵动岛，并跳过该课排下一次唤醒。
     */
    fun handleDelete(context: Context, intent: Intent? = null) {
        // The key comes from the broadcast extra. If it is missing, the status is recomputed and
        // its key used, which may be null outside any class window.
        val appContext = context.applicationContext
        val key = intent?.getStringExtra(EXTRA_COURSE_KEY)
            ?: currentStatus(appContext, System.currentTimeMillis())?.courseKey
        // Only one dismissed key is stored, so a new dismissal replaces the previous one.
        if (!key.isNullOrBlank() && !key.startsWith(PREVIEW_KEY_PREFIX)) {
            prefs(appContext).putString(KEY_DISMISSED_COURSE, key)
        }

        stopIslandService(appContext)
        if (isEnabled(appContext)) {
            val now = System.currentTimeMillis()
            // The current status is recomputed, so during class the wake waits for the class end,
            // and before class the dismissed lesson is skipped.
            armNext(appContext, nextWakeMillis(appContext, now, currentStatus(appContext, now), key))
        }
    }

    /**
     * Without suppressCurrentCourse, this only stops and cancels the alarm with no re-arm, so
     * nothing reappears until reschedule runs again. With it, the current lesson is stored as
     * dismissed and the next wake skips it. The alarm is re-armed with the same PendingIntent that
     * was just cancelled.
     */
    fun endLiveActivity(context: Context, suppressCurrentCourse: Boolean = false) {
        val appContext = context.applicationContext
        val nowMillis = System.currentTimeMillis()
        val currentStatus = if (suppressCurrentCourse) currentStatus(appContext, nowMillis) else null
        if (currentStatus != null) {
            prefs(appContext).putString(KEY_DISMISSED_COURSE, currentStatus.courseKey)
        }
        stopIslandService(appContext)
        (appContext.getSystemService(AlarmManager::class.java))?.cancel(tickIntent(appContext))
        if (suppressCurrentCourse && isEnabled(appContext)) {
            armNext(appContext, nextWakeMillis(appContext, nowMillis, currentStatus, currentStatus?.courseKey))
        }
    }

    /**
     * tickIntent rebuilds a PendingIntent equal to the armed one (same component, action and
     * request code), which is what lets cancel match it.
     */
    fun cancelAll(context: Context) {
        val appContext = context.applicationContext
        stopIslandService(appContext)
        (appContext.getSystemService(AlarmManager::class.java))?.cancel(tickIntent(appContext))
    }

    /**
     * 删除旧 v1 通知渠道，并在 [CHANNEL_ID] 创建静音、无震动、无指示灯的渠道。
     */
    fun ensureChannel(context: Context) {
        // No manager means no channel and no cleanup.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // The legacy deletion is wrapped so that a failure there doesn't stop the current channel
        // from being created.
        runCatching { if (manager.getNotificationChannel(LEGACY_CHANNEL_ID) != null) manager.deleteNotificationChannel(LEGACY_CHANNEL_ID) }
        // An existing channel is left as is. The system keeps the user's settings, and the sound,
        // vibration and light settings below don't apply to a channel that already exists.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "课程灵动岛与实时活动展示（静音无震动，Android 16+ 提升为状态栏胶囊）"
            setSound(null, null)
            enableVibration(false)
            enableLights(false)
            setShowBadge(false)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        manager.createNotificationChannel(channel)
    }

    /**
     * 先尝试通过 [LiveActivityForegroundService] 展示灵动岛；
     * 启动失败时直接发送通知，再探测 promoted 状态。
     */
    private fun startIslandService(context: Context, status: Status, isPreview: Boolean) {
        // If startForegroundService throws, the service path counts as failed and is logged.
        // Success only means the call returned.
        val appContext = context.applicationContext
        val sdkUsable = runCatching {
            ContextCompat.startForegroundService(
                appContext,
                Intent(appContext, LiveActivityForegroundService::class.java)
                    .setAction("com.cyrovio.schedule.core.live.START_ISLAND")
                    .putExtra("is_preview", isPreview)
                    .putExtra("preview_duration_ms", STALE_GRACE_MS),
            )
            true
        }.onFailure {
            Log.w(TAG, "startForegroundService failed; fallback to direct notify", it)
        }.isSuccess

        // The fallback posts under the same NOTIFICATION_ID. Previews get the flat STALE_GRACE_MS
        // timeout; real lessons get a timeout computed from the lesson.
        if (!sdkUsable) {
            val n = buildIslandNotification(appContext, status, STALE_GRACE_MS.takeIf { isPreview })
            runCatching {
                NotificationManagerCompat.from(appContext).notify(NOTIFICATION_ID, n)
                // The promotion probe runs only after a direct post on this path.
                schedulePromotionProbe(appContext)
            }.onFailure {
                // Only SecurityException is recorded for the settings card. Other failures are
                // swallowed.
                if (it is SecurityException) recordError(appContext, "通知发送被系统拒绝：${it.message ?: "权限不足"}")
            }
        }
    }

    /**
     * stopService errors are ignored, and the notification is then cancelled by id regardless, so
     * a directly posted notification is removed too. Promotion flags are cleared last.
     */
    private fun stopIslandService(context: Context) {
        val appContext = context.applicationContext
        runCatching {
            appContext.stopService(Intent(appContext, LiveActivityForegroundService::class.java))
        }
        cancelNotification(appContext)
        clearPromotionState(appContext)
    }

    /**
     * Builds the ongoing notification. Title is the course name, text is the phase line plus
     * times, and the room is added as an expanded second line. The chip text follows the stored
     * ChipMode.
     */
    internal fun buildIslandNotification(
        context: Context,
        status: Status,
        timeoutOverrideMs: Long? = null,
    ): Notification {
        val appContext = context.applicationContext
        val now = System.currentTimeMillis()
        val remark = status.room.trim()
        val shortText = chipTextFor(appContext, status)
        // If the package has no launcher intent, a generic MAIN/LAUNCHER intent is used.
        val launchIntent = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)
            ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val contentIntent = PendingIntent.getActivity(
            appContext,
            REQUEST_TICK,
            launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val statusLine = when (status.phase) {
            Phase.IN_CLASS -> "上课中 · 还有${status.minutesToEnd}分钟下课"
            Phase.BEFORE_CLASS -> "还有${status.minutesToStart}分钟上课"
            Phase.NEXT_DAY -> "明日首课"
        }
        val contentLine = "$statusLine · ${status.timeText}"
        // The room line is added only when the trimmed room is non-empty.
        val bigContent = if (remark.isNotEmpty()) "$contentLine\n$remark" else contentLine

        // The swipe intent and the cancel action carry the same action and key but use different
        // request codes, so they stay two separate PendingIntents. FLAG_UPDATE_CURRENT rewrites
        // the courseKey extra on each post.
        val deletePending = PendingIntent.getBroadcast(
            appContext,
            REQUEST_DELETE,
            Intent(appContext, LiveActivityAlarmReceiver::class.java)
                .setAction(ACTION_DELETE)
                .putExtra(EXTRA_COURSE_KEY, status.courseKey),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val cancelActionPending = PendingIntent.getBroadcast(
            appContext,
            REQUEST_ACTION_CANCEL,
            Intent(appContext, LiveActivityAlarmReceiver::class.java)
                .setAction(ACTION_DELETE)
                .putExtra(EXTRA_COURSE_KEY, status.courseKey),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Example: a class starting at 08:00 with now 07:40 gives 20 + 3 = 23 minutes. If
        // naturalEnd has already passed, the difference clamps to 0 and the timeout is just 3
        // minutes.
        val timeoutMs = timeoutOverrideMs ?: run {
            // 下课或开课时刻之后再保留 3 分钟。
            val naturalEnd = if (status.inClass) status.endMillis else status.startMillis
            (naturalEnd - now).coerceAtLeast(0L) + STALE_GRACE_MS
        }

        // setOnlyAlertOnce keeps updates under the same id from alerting again.
        val builder = Notification.Builder(appContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_reminder)
            .setContentTitle(status.name)
            .setContentText(contentLine)
            .setStyle(Notification.BigTextStyle().bigText(bigContent))
            .setContentIntent(contentIntent)
            .setDeleteIntent(deletePending)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setCategory(Notification.CATEGORY_EVENT)
            .setColor(0xFF0A84FF.toInt())
            .setTimeoutAfter(timeoutMs)
        builder.addAction(action(appContext, "查看课表", REQUEST_ROUTE_TODAY, ROUTE_TODAY))
        // 「取消本次」与滑掉通知走同一删除广播。
        builder.addAction(
            Notification.Action.Builder(
                Icon.createWithResource(appContext, R.drawable.ic_reminder),
                "取消本次",
                cancelActionPending,
            ).build(),
        )

        // Android 16 promoted ongoing：尽量设（反射失败静默兜底）
        runCatching {
            // setRequestPromotedOngoing is called by reflection. If it is missing, the failure is
            // ignored, and the extra set next still carries the request.
            Notification.Builder::class.java
                .getMethod("setRequestPromotedOngoing", java.lang.Boolean.TYPE)
                .invoke(builder, true)
        }
        builder.extras.putBoolean(EXTRA_REQUEST_PROMOTED, true)
        // The course key is copied into the notification's own extras as well as the delete
        // intents.
        builder.extras.putString(EXTRA_COURSE_KEY, status.courseKey)
        // A CharSequence signature is tried first, then a String one. Both failing is ignored, and
        // the raw extra below is still set.
        runCatching {
            Notification.Builder::class.java
                .getMethod("setShortCriticalText", CharSequence::class.java)
                .invoke(builder, shortText)
        }.onFailure {
            runCatching {
                Notification.Builder::class.java.getMethod("setShortCriticalText", String::class.java).invoke(builder, shortText.toString())
            }
        }
        builder.extras.putCharSequence(EXTRA_SHORT_CRITICAL_TEXT, shortText)

        // Android 16+ 设置通知的 settings 文本。
        if (Build.VERSION.SDK_INT >= SDK_ANDROID_16) {
            runCatching { builder.setSettingsText("${status.name} · ${status.timeText}") }
        }

        // The minimal fallback has no style, actions, delete intent, timeout or category. Swiping
        // it therefore sends no ACTION_DELETE, and it has no timeout.
        val n = runCatching { builder.build() }.getOrElse {
            Log.w(TAG, "构建灵动岛通知失败，退回最简形态", it)
            val minimal = Notification.Builder(appContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_reminder)
                .setContentTitle(status.name)
                .setContentText(contentLine)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
            minimal.extras.putBoolean(EXTRA_REQUEST_PROMOTED, true)
            minimal.extras.putCharSequence(EXTRA_SHORT_CRITICAL_TEXT, shortText)
            minimal.build()
        }
        // The ongoing flag is forced on whichever variant was built.
        n.flags = n.flags or Notification.FLAG_ONGOING_EVENT
        return n
    }

    /**
     * Builds a button that opens the app with the given route, using the shared reminder icon.
     */
    private fun action(
        context: Context,
        label: String,
        requestCode: Int,
        route: String,
    ): Notification.Action {
        val pending = routePendingIntent(context, requestCode, route)
        return Notification.Action.Builder(
            Icon.createWithResource(context, R.drawable.ic_reminder),
            label,
            pending,
        ).build()
    }

    /**
     * Each requestCode yields its own PendingIntent. CLEAR_TOP together with NEW_TASK brings an
     * existing app task forward with the route extra.
     */
    private fun routePendingIntent(context: Context, requestCode: Int, route: String): PendingIntent {
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        launchIntent.putExtra(EXTRA_ROUTE, route)
        return PendingIntent.getActivity(
            context,
            requestCode,
            launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /**
     * 发送后立即读取一次通知管理器状态，并在 450ms 后再读一次，
     * 以覆盖系统异步提升 promoted ongoing 的情况。
     */
    internal fun schedulePromotionProbe(context: Context) {
        // Reads once right away, then again 450 ms later on the main thread, and ignores any
        // failure of the delayed read.
        val appContext = context.applicationContext
        refreshPromotionState(appContext)
        mainHandler.postDelayed({ runCatching { refreshPromotionState(appContext) }.onFailure { } }, 450)
    }

    /**
     * 重新读一次通知管理器，把当前通知的 promotable / promoted / requested 状态写回 prefs。
     *
     * 非 Android 16 或本应用通知不存在时清空这些状态；读取活动通知失败时保持不变。
     */
    fun refreshPromotionState(context: Context) {
        val appContext = context.applicationContext
        // Below API 36 the flags are always reset to false.
        if (Build.VERSION.SDK_INT < SDK_ANDROID_16) {
            clearPromotionState(appContext)
            return
        }
        val manager = appContext.getSystemService(NotificationManager::class.java) ?: return
        // If active notifications can't be read, the stored flags are kept unchanged.
        val active = runCatching { manager.activeNotifications }.getOrNull() ?: return
        // If this app's notification is not found, the flags are cleared.
        val mine = active.firstOrNull { it.id == NOTIFICATION_ID }
            ?: run {
                clearPromotionState(appContext)
                return
            }
        // hasPromotableCharacteristics is called by reflection; a missing method or any failure
        // counts as not promotable.
        val promotable = runCatching { Notification::class.java.getMethod("hasPromotableCharacteristics").invoke(mine.notification) == true }.getOrDefault(false)
        // 0x40000：Notification.FLAG_PROMOTED_ONGOING
        val promoted = (mine.notification.flags and 0x40000) != 0
        // Read back from the posted notification, so it reflects what the system kept from the
        // EXTRA_REQUEST_PROMOTED extra set at build time.
        val requested = runCatching {
            mine.notification.extras.getBoolean(EXTRA_REQUEST_PROMOTED, false)
        }.getOrDefault(false)
        prefs(appContext).apply {
            putBoolean(KEY_PROMOTABLE, promotable)
            putBoolean(KEY_PROMOTED, promoted)
            putBoolean(KEY_REQUESTED, requested)
        }
    }

    /**
     * Tries the promotion settings page on API 36+ only if it resolves, then the app's
     * notification settings, then the app details page. Returns true as soon as one start
     * succeeds. NEW_TASK allows starting from a non-activity context.
     */
    fun openPromotionSettings(context: Context): Boolean {
        val packageName = context.packageName
        if (Build.VERSION.SDK_INT >= SDK_ANDROID_16) {
            val direct = Intent(ACTION_PROMOTION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (runCatching { context.packageManager.resolveActivity(direct, PackageManager.MATCH_DEFAULT_ONLY) != null }
                    .getOrDefault(false)
            ) {
                val ok = runCatching { context.startActivity(direct); true }.getOrElse { false }
                if (ok) return true
            }
        }
        val notification = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (runCatching { context.startActivity(notification); true }.getOrElse { false }) return true
        val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .apply { data = Uri.fromParts("package", packageName, null) }
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return runCatching { context.startActivity(details); true }.getOrElse { false }
    }

    // ---- 内部 --------------------------------------------------------------

    private fun cancelNotification(context: Context) {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
    }

    /**
     * Every call uses the same tick PendingIntent, so arming replaces any earlier alarm and at
     * most one tick is pending.
     */
    private fun armNext(context: Context, triggerMillis: Long) {
        val alarm = context.getSystemService(AlarmManager::class.java) ?: return
        val pending = tickIntent(context)
        try {
            // On API 31+ without exact-alarm permission, the inexact idle-allowed variant is used,
            // and it may fire later than triggerMillis.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarm.canScheduleExactAlarms()) {
                alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMillis, pending)
            } else {
                alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMillis, pending)
            }
        } catch (error: SecurityException) {
            Log.w(TAG, "exact alarm rejected; fallback to set", error)
            runCatching { alarm.set(AlarmManager.RTC_WAKEUP, triggerMillis, pending) }
        }
    }

    /**
     * Equality rests on component, action and request code, which is what lets cancel and re-arm
     * find the same alarm.
     */
    private fun tickIntent(context: Context): PendingIntent {
        val intent = Intent(context, LiveActivityAlarmReceiver::class.java).setAction(ACTION_TICK)
        return PendingIntent.getBroadcast(
            context,
            REQUEST_TICK,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /**
     * Holds a single key; isCourseDismissed compares it by exact string equality.
     */
    private fun dismissedCourse(context: Context): String? =
        prefs(context).getString(KEY_DISMISSED_COURSE)

    /**
     * Creates a new AppPreferences wrapper on each call.
     */
    fun prefs(context: Context): AppPreferences = AppPreferences(context)

    /** Android 16 实时通知提升设置页 Action。*/
    private const val ACTION_PROMOTION_SETTINGS = "android.settings.APP_NOTIFICATION_PROMOTION_SETTINGS"

    /**
     * Rounds up to whole minutes with a floor of 1. Example: 61 s gives 2, 60 s gives 1, and 0 or
     * a past target also gives 1.
     */
    private fun minutesUntil(nowMillis: Long, targetMillis: Long): Long {
        val diff = (targetMillis - nowMillis).coerceAtLeast(0L)
        return ceil(diff / 60_000.0).toLong().coerceAtLeast(1L)
    }

    /**
     * Joins date, start millis and name with "|". Keys are only compared for equality, never
     * split.
     */
    private fun courseKeyOf(lesson: ReminderScheduler.Lesson): String =
        "${lesson.date}|${lesson.startMillis}|${lesson.name}"

    // ---- 复合类型 ----------------------------------------------------------

    enum class Phase { BEFORE_CLASS, IN_CLASS, NEXT_DAY }

    /**
     * Snapshot that drives both the notification and the settings summary. progressPercent is
     * non-zero only for IN_CLASS statuses built from lessons.
     */
    data class Status(
        val phase: Phase,
        val name: String,
        val room: String,
        val startMillis: Long,
        val endMillis: Long,
        val timeText: String,
        val minutesToStart: Long,
        val minutesToEnd: Long,
        val progressPercent: Int,
        val courseKey: String,
    ) {
        val inClass: Boolean get() = phase == Phase.IN_CLASS
        /**
         * Minutes toward whichever boundary comes next for the phase: the end during class,
         * otherwise the start.
         */
        val minutesLeft: Long get() = if (inClass) minutesToEnd else minutesToStart
    }

    /**
     * Result of postPreview. posted is false only when notification permission is missing, and
     * message is the text to show the user.
     */
    data class PreviewResult(
        val posted: Boolean,
        val isDemo: Boolean,
        val message: String,
    )
}
