package com.cyrovio.schedule.core.reminder

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.cyrovio.schedule.core.R
import com.cyrovio.schedule.core.data.CourseStore
import com.cyrovio.schedule.core.data.HolidayStore
import com.cyrovio.schedule.core.data.NotificationHistoryStore
import com.cyrovio.schedule.core.data.NotifyChannelKind
import com.cyrovio.schedule.core.data.NotifyRecord
import com.cyrovio.schedule.core.data.SemesterStore
import com.cyrovio.schedule.core.data.platform.NotificationAction
import com.cyrovio.schedule.core.data.platform.NotificationContext
import com.cyrovio.schedule.core.data.platform.NotificationHistoryEntry
import com.cyrovio.schedule.core.data.platform.NotificationKind
import com.cyrovio.schedule.core.data.platform.NotificationPolicy
import com.cyrovio.schedule.core.data.platform.NotificationPolicyCodec
import com.cyrovio.schedule.core.data.platform.NotificationPolicyEngine
import com.cyrovio.schedule.core.data.platform.NotificationRequest
import com.cyrovio.schedule.core.domain.PeriodTimeline
import com.cyrovio.schedule.core.domain.reminder.PlannedAlert
import com.cyrovio.schedule.core.domain.reminder.Recurrence
import com.cyrovio.schedule.core.domain.reminder.ReminderLedger
import com.cyrovio.schedule.core.domain.reminder.ReminderPlanner
import com.cyrovio.schedule.core.domain.reminder.ReminderRule
import com.cyrovio.schedule.core.storage.AppPreferences
import org.json.JSONObject
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * 课前提醒：按课表（及考试、自定义日程）展开提醒规则，只为最近的一条排一个闹钟。
 *
 * - 闹钟触发（SHOW）→ [handleShow] 发出通知并记入通知历史，再排下一条；
 * - 通知上的「知道了」（DISMISS）→ [handleDismiss] 收起通知；
 * - REARM、开机、改时间/时区、升级 → [reschedule] 重排。
 */
object ReminderScheduler {

    const val ACTION_SHOW = "com.cyrovio.schedule.core.reminder.SHOW"
    const val ACTION_REARM = "com.cyrovio.schedule.core.reminder.REARM"
    const val ACTION_DISMISS = "com.cyrovio.schedule.core.reminder.DISMISS"

    const val KEY_ENABLED = "campus_remind_enabled"
    const val KEY_AHEAD_MINUTES = "campus_remind_ahead_minutes"
    const val KEY_SHOW_TOMORROW = "campus_remind_show_tomorrow"
    const val KEY_LAST_KEY = "campus_remind_last_key"
    private const val KEY_PENDING = "campus_remind_pending"
    private const val KEY_LEDGER = "campus_remind_ledger"
    private const val KEY_POLICY = "campus_remind_policy"

    const val DEFAULT_AHEAD_MINUTES = 15
    const val CHANNEL_ID = "campus_class_reminder"
    const val NOTIFICATION_ID = 7420
    private const val REQUEST_ALARM = 7420
    private const val REQUEST_DISMISS = 7421
    private const val EXTRA_ROUTE = "ahut_widget_route"

    /** 明日课程预告的发出时刻。 */
    private val TOMORROW_NOTICE_TIME: LocalTime = LocalTime.of(21, 0)

    /** 某天的一节课（已换算成绝对时刻）。 */
    data class Lesson(
        val courseId: String,
        val name: String,
        val room: String,
        val teacher: String,
        val date: LocalDate,
        val startMillis: Long,
        val endMillis: Long,
    )

    fun isEnabled(context: Context): Boolean = AppPreferences(context).getBoolean(KEY_ENABLED, false)

    fun aheadMinutes(context: Context): Int =
        AppPreferences(context).getIntLenient(KEY_AHEAD_MINUTES, DEFAULT_AHEAD_MINUTES).coerceIn(0, 120)

    /** [date] 实际要上的课（选中学期、节假日调整后），按作息换算起止时刻；作息里找不到节次的课略去。 */
    fun lessonsFor(context: Context, date: LocalDate, zone: ZoneId = ZoneId.systemDefault()): List<Lesson> {
        val prefs = AppPreferences(context)
        val semester = SemesterStore(prefs)
        val courseStore = CourseStore(prefs, semester)
        val term = semester.selectedTerm()
        val courses = HolidayStore(prefs, semester).coursesForDate(
            courseStore.filterByTerm(courseStore.courses(), term), date,
            semester.effectiveSemesterStart(term, date), semester.totalWeeks(term),
        )
        val slots = courseStore.timeSlots()
        return courses.mapNotNull { c ->
            val start = PeriodTimeline.parseClock(PeriodTimeline.slotFor(slots, c.startSection)?.startTime) ?: return@mapNotNull null
            val end = PeriodTimeline.parseClock(PeriodTimeline.slotFor(slots, c.endSection)?.endTime) ?: return@mapNotNull null
            Lesson(
                courseId = c.id, name = c.name, room = c.position, teacher = c.teacher, date = date,
                startMillis = date.atTime(start).atZone(zone).toInstant().toEpochMilli(),
                endMillis = date.atTime(end).atZone(zone).toInstant().toEpochMilli(),
            )
        }.sortedBy { it.startMillis }
    }

    fun canPostNotifications(context: Context): Boolean {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * 当前生效的全部提醒规则：今天起 8 天的每节课、考试与自定义日程，套上用户的类别默认与单条覆盖；
     * 开启「明日预告」时再加每晚一条。
     */
    fun rules(context: Context, nowMillis: Long = System.currentTimeMillis()): List<ReminderRule> {
        val prefs = AppPreferences(context)
        val store = ReminderRuleStore(prefs)
        val zone = ZoneId.systemDefault()
        val today = java.time.Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate()
        val ahead = aheadMinutes(context)
        val out = ArrayList<ReminderRule>()
        val days = (0L..7L).map { today.plusDays(it) }.associateWith { lessonsFor(context, it, zone) }
        days.forEach { (date, lessons) ->
            lessons.forEach { lesson ->
                val start = java.time.Instant.ofEpochMilli(lesson.startMillis).atZone(zone).toLocalTime()
                val rule = ReminderRule(
                    id = "course:${lesson.courseId}:$date",
                    title = "${lesson.name} 即将上课",
                    body = listOf(lessonTimeText(lesson, zone), lesson.room, lesson.teacher).filter { it.isNotBlank() }.joinToString(" · "),
                    targetRoute = "today",
                    timeOfDay = start,
                    offsetsMinutes = listOf(-ahead),
                    recurrence = Recurrence.None(date),
                )
                out += store.apply(rule, "course")
            }
        }
        val semester = SemesterStore(prefs)
        val courseStore = CourseStore(prefs, semester)
        courseStore.exams().mapNotNull { ReminderRule.fromExam(it, targetRoute = "exam") }.forEach { out += store.apply(it, "exam") }
        courseStore.customEvents().mapNotNull { ReminderRule.fromEvent(it, targetRoute = "events") }.forEach { out += store.apply(it, "event") }
        if (prefs.getBoolean(KEY_SHOW_TOMORROW, false)) {
            (0L..6L).map { today.plusDays(it) }.forEach { date ->
                val next = days[date.plusDays(1)].orEmpty()
                if (next.isNotEmpty()) {
                    out += ReminderRule(
                        id = "tomorrow:${date.plusDays(1)}",
                        title = "明天有 ${next.size} 节课",
                        body = next.joinToString("\n") { "${lessonTimeText(it, zone)} ${it.name} ${it.room}".trim() },
                        targetRoute = "today",
                        timeOfDay = TOMORROW_NOTICE_TIME,
                        offsetsMinutes = listOf(0),
                        recurrence = Recurrence.None(date),
                    )
                }
            }
        }
        return out
    }

    /** 重算并只排最近的一条提醒；关闭时撤掉闹钟。 */
    fun reschedule(context: Context) {
        val appContext = context.applicationContext
        val prefs = AppPreferences(appContext)
        val alarm = appContext.getSystemService(AlarmManager::class.java)
        alarm?.cancel(alarmIntent(appContext, ACTION_SHOW))
        alarm?.cancel(alarmIntent(appContext, ACTION_REARM))
        if (!isEnabled(appContext)) {
            prefs.remove(KEY_PENDING)
            return
        }
        val now = System.currentTimeMillis()
        val next = ReminderPlanner.plan(
            rules(appContext, now), now,
            quietHours = ReminderRuleStore(prefs).quietHours(),
            ledger = ReminderLedger.parse(prefs.getString(KEY_LEDGER)),
            maxAlerts = 1,
        ).firstOrNull()
        if (next == null) {
            // 窗口内没有提醒：明天 00:05 再排一次。
            prefs.remove(KEY_PENDING)
            val zone = ZoneId.systemDefault()
            val tomorrow = ZonedDateTime.of(LocalDate.now(zone).plusDays(1), LocalTime.of(0, 5), zone).toInstant().toEpochMilli()
            arm(appContext, tomorrow, ACTION_REARM)
            return
        }
        prefs.putString(KEY_PENDING, encode(next))
        arm(appContext, next.triggerAtMillis, ACTION_SHOW)
    }

    /** 最近一条待发提醒（未开启或没有时为 null）。 */
    fun pending(context: Context): PlannedAlert? = AppPreferences(context).getString(KEY_PENDING)?.let(::decode)

    /** 闹钟到点：发出待发提醒（上课静音时段内不发），记账后排下一条。 */
    fun handleShow(context: Context) {
        val appContext = context.applicationContext
        val prefs = AppPreferences(appContext)
        val alert = pending(appContext)
        val now = System.currentTimeMillis()
        // A stale or early wake (clock changed) only re-plans.
        if (alert != null && alert.triggerAtMillis <= now + 60_000L) {
            val ledger = ReminderLedger.parse(prefs.getString(KEY_LEDGER))
            ledger.add(alert.dedupeKey)
            prefs.putString(KEY_LEDGER, ledger.serialize())
            prefs.putString(KEY_LAST_KEY, alert.dedupeKey)
            prefs.remove(KEY_PENDING)
            val decision = NotificationPolicyCodec.decode(prefs.getString(KEY_POLICY))?.let { policy ->
                val history = NotificationHistoryStore(prefs).records().map(::historyEntry)
                NotificationPolicyEngine.evaluate(
                    policy,
                    NotificationRequest(kindOf(alert.dedupeKey).policyKind(), Instant.ofEpochMilli(now), alert.title, alert.body),
                    NotificationContext(Instant.ofEpochMilli(now), history),
                )
            }
            if (decision?.action == NotificationAction.DEFER) {
                // Deferred by the notification policy: the same alert comes back at deliverAt.
                prefs.putString(KEY_PENDING, encode(alert.copy(triggerAtMillis = decision.deliverAt.toEpochMilli())))
                arm(appContext, decision.deliverAt.toEpochMilli(), ACTION_SHOW)
                return
            }
            if (decision?.willNotify != false && !CourseQuietHours.isQuietNow(appContext, now)) post(appContext, alert)
        }
        reschedule(appContext)
    }

    /** 用户保存的通知策略；未保存时为默认策略。 */
    fun policy(context: Context): NotificationPolicy =
        NotificationPolicyCodec.decode(AppPreferences(context).getString(KEY_POLICY)) ?: NotificationPolicy()

    fun savePolicy(context: Context, policy: NotificationPolicy) {
        AppPreferences(context).putString(KEY_POLICY, NotificationPolicyCodec.encode(policy.normalized()))
    }

    /** 通知历史的一条记录作为策略引擎的投递历史。 */
    fun historyEntry(record: NotifyRecord): NotificationHistoryEntry =
        NotificationHistoryEntry(record.kind.policyKind(), Instant.ofEpochMilli(record.timestampMillis), title = record.title)

    private fun NotifyChannelKind.policyKind(): NotificationKind = when (this) {
        NotifyChannelKind.EXAM -> NotificationKind.EXAM
        NotifyChannelKind.EVENT -> NotificationKind.CUSTOM_EVENT
        NotifyChannelKind.COURSE, NotifyChannelKind.DAILY -> NotificationKind.CLASS_REMINDER
    }

    fun handleDismiss(context: Context) {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
    }

    private fun post(context: Context, alert: PlannedAlert) {
        if (!canPostNotifications(context)) return
        ensureChannel(context)
        val launch = (context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra(EXTRA_ROUTE, alert.targetRoute)
        val content = PendingIntent.getActivity(context, NOTIFICATION_ID, launch, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val dismiss = PendingIntent.getBroadcast(
            context, REQUEST_DISMISS, Intent(context, ReminderAlarmReceiver::class.java).setAction(ACTION_DISMISS),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_reminder)
            .setContentTitle(alert.title)
            .setContentText(alert.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(alert.body))
            .setContentIntent(content)
            .setAutoCancel(true)
            .setSilent(!alert.sound && !alert.vibration)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .addAction(R.drawable.ic_reminder, "知道了", dismiss)
            .build()
        runCatching { NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification) }.onSuccess {
            NotificationHistoryStore(AppPreferences(context)).append(alert.dedupeKey, alert.title, alert.body, kindOf(alert.dedupeKey))
        }
    }

    private fun kindOf(key: String): NotifyChannelKind = when {
        key.startsWith("exam:") -> NotifyChannelKind.EXAM
        key.startsWith("event:") -> NotifyChannelKind.EVENT
        key.startsWith("tomorrow:") -> NotifyChannelKind.DAILY
        else -> NotifyChannelKind.COURSE
    }

    private fun ensureChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "课前提醒", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "上课、考试与日程开始前的提醒"
            },
        )
    }

    private fun arm(context: Context, triggerMillis: Long, action: String) {
        val alarm = context.getSystemService(AlarmManager::class.java) ?: return
        val pending = alarmIntent(context, action)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarm.canScheduleExactAlarms()) {
                alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMillis, pending)
            } else {
                alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMillis, pending)
            }
        } catch (_: SecurityException) {
            runCatching { alarm.set(AlarmManager.RTC_WAKEUP, triggerMillis, pending) }
        }
    }

    private fun alarmIntent(context: Context, action: String): PendingIntent = PendingIntent.getBroadcast(
        context, REQUEST_ALARM, Intent(context, ReminderAlarmReceiver::class.java).setAction(action),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    private fun lessonTimeText(lesson: Lesson, zone: ZoneId): String {
        fun hm(millis: Long) = java.time.Instant.ofEpochMilli(millis).atZone(zone).toLocalTime().toString().take(5)
        return "${hm(lesson.startMillis)}-${hm(lesson.endMillis)}"
    }

    private fun encode(a: PlannedAlert): String = JSONObject()
        .put("at", a.triggerAtMillis).put("key", a.dedupeKey).put("title", a.title).put("body", a.body)
        .put("route", a.targetRoute).put("sound", a.sound).put("vibration", a.vibration).toString()

    private fun decode(raw: String): PlannedAlert? = runCatching {
        val o = JSONObject(raw)
        PlannedAlert(
            o.getLong("at"), o.getString("key"), o.optString("title"), o.optString("body"),
            o.optString("route", "today"), o.optBoolean("sound", true), o.optBoolean("vibration", true),
        )
    }.getOrNull()
}
