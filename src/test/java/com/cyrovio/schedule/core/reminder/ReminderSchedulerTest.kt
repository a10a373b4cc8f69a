package com.cyrovio.schedule.core.reminder

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.cyrovio.schedule.core.data.NotificationHistoryStore
import com.cyrovio.schedule.core.data.platform.NotificationPolicy
import com.cyrovio.schedule.core.domain.reminder.QuietHours
import com.cyrovio.schedule.core.storage.AppPreferences
import java.time.LocalDate
import java.time.ZoneId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReminderSchedulerTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = AppPreferences(context)
    private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
    private lateinit var classAt: java.time.LocalTime

    @Before
    fun setUp() {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // 高等数学 starts 16 minutes from now (to the minute); the reminder is 15 minutes ahead.
        classAt = TestTimetable.todayWithRoom(130).plusMinutes(16)
        TestTimetable.seed(
            context, LocalDate.now(),
            TestTimetable.Lesson("高等数学", classAt, classAt.plusMinutes(95)),
        )
        prefs.putBoolean(ReminderScheduler.KEY_ENABLED, true)
        prefs.putInt(ReminderScheduler.KEY_AHEAD_MINUTES, 15)
    }

    @After
    fun restoreZone() = TestTimetable.restoreZone()

    @Test
    fun reminderIsArmedBeforeTheClassAndFiringPostsItIntoTheHistory() {
        ReminderScheduler.reschedule(context)

        val alarm = alarms.nextScheduledAlarm!!
        val expected = LocalDate.now().atTime(classAt.minusMinutes(15)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        assertEquals(expected, alarm.triggerAtTime)
        val fired = shadowOf(alarm.operation).savedIntent
        assertEquals(ReminderScheduler.ACTION_SHOW, fired.action)

        ReminderAlarmReceiver().onReceive(context, fired)

        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("高等数学 即将上课", posted.extras.getString("android.title"))
        assertTrue(posted.extras.getCharSequence("android.text").toString().contains("教一 A101"))
        assertEquals(listOf("高等数学 即将上课"), NotificationHistoryStore(prefs).records().map { it.title })
    }

    @Test
    fun tappingDismissOnThePostedReminderRemovesIt() {
        ReminderScheduler.reschedule(context)
        ReminderAlarmReceiver().onReceive(context, shadowOf(alarms.nextScheduledAlarm!!.operation).savedIntent)
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        val dismiss = notifications.allNotifications.single().actions.single { it.title == "知道了" }

        ReminderAlarmReceiver().onReceive(context, shadowOf(dismiss.actionIntent).savedIntent)

        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun quietHoursDropTheReminderThatFallsInsideThem() {
        val from = classAt.minusMinutes(20).let { it.hour * 60 + it.minute }
        ReminderRuleStore(prefs).saveQuietHours(QuietHours(from, (from + 30) % QuietHours.MINUTES_PER_DAY))

        ReminderScheduler.reschedule(context)

        assertNull(ReminderScheduler.pending(context))
        assertEquals(ReminderScheduler.ACTION_REARM, shadowOf(alarms.nextScheduledAlarm!!.operation).savedIntent.action)
    }

    @Test
    fun aSavedPolicyKeepsItsDeferralMinutes() {
        ReminderScheduler.savePolicy(context, NotificationPolicy(defaultDeferMinutes = 45, maxPerHour = 20))

        val loaded = ReminderScheduler.policy(context)
        assertEquals(45 to 20, loaded.defaultDeferMinutes to loaded.maxPerHour)
    }
}
