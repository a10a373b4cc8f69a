package com.cyrovio.schedule.compose.reminders

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.cyrovio.schedule.core.reminder.ReminderScheduler
import com.cyrovio.schedule.core.reminder.TestTimetable
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReminderSettingsTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun turningRemindersOnArmsAnAlarmAheadOfTheNextClass() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val classAt = TestTimetable.todayWithRoom(150).plusMinutes(40)
        TestTimetable.seed(context, LocalDate.now(), TestTimetable.Lesson("大学英语", classAt, classAt.plusMinutes(95)))
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))

        rule.setContent { ReminderSettingsScreen(onOpen = {}, onBack = {}) }
        rule.onNodeWithText("未开启").assertExists()
        assertTrue(alarms.scheduledAlarms.isEmpty())
        rule.onNodeWithText("开启课前提醒").performClick()

        // The default lead is 15 minutes.
        val alarm = alarms.nextScheduledAlarm!!
        val expected = LocalDate.now().atTime(classAt.minusMinutes(15)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        assertEquals(expected, alarm.triggerAtTime)
        assertEquals(ReminderScheduler.ACTION_SHOW, shadowOf(alarm.operation).savedIntent.action)
        rule.onNodeWithText("大学英语", substring = true).assertExists()
    }
}
