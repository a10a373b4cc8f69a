package com.cyrovio.schedule.core.reminder

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.cyrovio.schedule.core.AhutCore
import com.cyrovio.schedule.core.R
import com.cyrovio.schedule.core.domain.PeriodTimeline
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/**
 * 课前提醒：按当天课表（含节假日调休）算出每节课的起止时刻，在开课前
 * `campus_remind_ahead_minutes` 分钟响一次闹钟（SHOW → [handleShow] 发通知，随即排下一节）。
 * 开关 `campus_remind_enabled` 关闭时撤掉闹钟。课表读取也供灵动岛与上课静音使用（[lessonsFor]）。
 */
object ReminderScheduler {

    /** 某一天的一节课（起止为毫秒时刻）。 */
    data class Lesson(
        val date: LocalDate,
        val name: String,
        val room: String,
        val teacher: String,
        val startMillis: Long,
        val endMillis: Long,
    )

    private const val ACTION_SHOW = "com.cyrovio.schedule.core.reminder.SHOW"
    private const val KEY_ENABLED = "campus_remind_enabled"
    private const val KEY_AHEAD = "campus_remind_ahead_minutes"
    private const val KEY_LAST = "campus_remind_last_key"
    private const val CHANNEL_ID = "campus_class_reminder"
    private const val NOTIFICATION_ID = 7411
    private const val REQUEST_SHOW = 7412

    /** [date] 当天的课（按开课时刻排序）；缺作息时间的节次跳过。 */
    fun lessonsFor(context: Context, date: LocalDate, zone: ZoneId): List<Lesson> {
        val repo = AhutCore(context.applicationContext).repository
        val slots = repo.timeSlots()
        return repo.coursesForDate(date).mapNotNull { c ->
            val start = PeriodTimeline.slotFor(slots, c.startSection)?.startTime ?: return@mapNotNull null
            val end = PeriodTimeline.slotFor(slots, c.endSection)?.endTime ?: return@mapNotNull null
            val s = parseTime(start) ?: return@mapNotNull null
            val e = parseTime(end) ?: return@mapNotNull null
            Lesson(
                date, c.name, c.position, c.teacher,
                date.atTime(s).atZone(zone).toInstant().toEpochMilli(),
                date.atTime(e).atZone(zone).toInstant().toEpochMilli(),
            )
        }.sortedBy { it.startMillis }
    }

    /** 通知总开关开着，且（Android 13+）已授予通知权限。 */
    fun canPostNotifications(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return false
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    /** 重排下一次课前提醒闹钟；关闭提醒或一周内没有课时只撤掉旧闹钟。 */
    fun reschedule(context: Context) {
        val app = context.applicationContext
        val alarm = app.getSystemService(AlarmManager::class.java) ?: return
        val pending = showIntent(app)
        alarm.cancel(pending)
        val prefs = AhutCore(app).prefs
        if (!prefs.getBoolean(KEY_ENABLED, false)) return
        val next = nextLesson(app, System.currentTimeMillis()) ?: return
        val at = next.startMillis - aheadMillis(app)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarm.canScheduleExactAlarms()) {
            alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
        } else {
            alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
        }
    }

    /** 闹钟响：为即将开始的那节课发提醒（同一节只发一次），再排下一节。 */
    fun handleShow(context: Context) {
        val app = context.applicationContext
        val now = System.currentTimeMillis()
        val lesson = nextLesson(app, now - aheadMillis(app))?.takeIf { it.startMillis - aheadMillis(app) <= now + 60_000L }
        val prefs = AhutCore(app).prefs
        if (lesson != null && canPostNotifications(app)) {
            val key = "${lesson.date}|${lesson.startMillis}|${lesson.name}"
            if (prefs.getString(KEY_LAST) != key) {
                prefs.putString(KEY_LAST, key)
                val manager = app.getSystemService(NotificationManager::class.java)
                manager?.createNotificationChannel(NotificationChannel(CHANNEL_ID, "课前提醒", NotificationManager.IMPORTANCE_HIGH))
                val minutes = ((lesson.startMillis - now).coerceAtLeast(0L) + 59_999L) / 60_000L
                val text = listOf("${minutes} 分钟后上课", lesson.room, lesson.teacher).filter { it.isNotBlank() }.joinToString(" · ")
                val n = Notification.Builder(app, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_reminder)
                    .setContentTitle(lesson.name)
                    .setContentText(text)
                    .setAutoCancel(true)
                    .build()
                runCatching { NotificationManagerCompat.from(app).notify(NOTIFICATION_ID, n) }
            }
        }
        reschedule(app)
    }

    /** 收起提醒通知。 */
    fun handleDismiss(context: Context) {
        NotificationManagerCompat.from(context.applicationContext).cancel(NOTIFICATION_ID)
    }

    private fun aheadMillis(context: Context): Long =
        AhutCore(context).prefs.getIntLenient(KEY_AHEAD, 15).coerceIn(0, 120) * 60_000L

    /** 提醒时刻仍在 [afterMillis] 之后的第一节课（向后看 8 天）。 */
    private fun nextLesson(context: Context, afterMillis: Long): Lesson? {
        val zone = ZoneId.systemDefault()
        val ahead = aheadMillis(context)
        val today = LocalDate.now(zone)
        for (offset in 0L until 8L) {
            lessonsFor(context, today.plusDays(offset), zone)
                .firstOrNull { it.startMillis - ahead > afterMillis }
                ?.let { return it }
        }
        return null
    }

    private fun showIntent(context: Context): PendingIntent = PendingIntent.getBroadcast(
        context,
        REQUEST_SHOW,
        Intent(context, ReminderAlarmReceiver::class.java).setAction(ACTION_SHOW),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    private fun parseTime(text: String): LocalTime? = runCatching { LocalTime.parse(text.trim().padStart(5, '0')) }.getOrNull()
}
