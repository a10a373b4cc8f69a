package com.cyrovio.schedule.compose.reminders

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import android.app.NotificationManager
import com.cyrovio.schedule.core.reminder.ReminderAlarmReceiver
import com.cyrovio.schedule.core.storage.AppPreferences
import androidx.test.core.app.ApplicationProvider
import com.cyrovio.schedule.core.reminder.ReminderScheduler
import com.cyrovio.schedule.core.reminder.TestTimetable
import java.time.LocalDate
import java.time.ZoneId
import org.junit.After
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
    val rule = createAndroidComposeRule<ComponentActivity>()

    @After
    fun restoreZone() = TestTimetable.restoreZone()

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

    @Test
    fun classRemindersTurnedOffInTheNotificationPolicyAreNotPosted() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val classAt = TestTimetable.todayWithRoom(130).plusMinutes(16)
        TestTimetable.seed(context, LocalDate.now(), TestTimetable.Lesson("大学英语", classAt, classAt.plusMinutes(95)))
        AppPreferences(context).putBoolean(ReminderScheduler.KEY_ENABLED, true)
        ReminderScheduler.reschedule(context)

        rule.setContent { ReminderSettingsScreen(onOpen = {}, onBack = {}) }
        rule.onNode(hasScrollToKeyAction()).performScrollToKey("more")
        rule.onNodeWithText("通知策略").performClick()
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("启用「上课提醒」"))
        rule.onNodeWithText("启用「上课提醒」").performClick()
        rule.onNodeWithText("保存").performClick()
        rule.onNodeWithText("开启课前提醒").assertExists()

        val alarm = shadowOf(context.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        ReminderAlarmReceiver().onReceive(context, shadowOf(alarm.operation).savedIntent)
        assertTrue(shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun diagnosticsAndPlatformPagesReportTheMissingNotificationPermission() {
        rule.setContent { ReminderSettingsScreen(onOpen = {}, onBack = {}) }
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("环境诊断"))
        rule.onNodeWithText("环境诊断").performClick()
        rule.onNode(hasScrollToKeyAction()).performScrollToKey("issues")
        rule.onNodeWithText("发送通知：缺少权限").assertExists()

        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("平台能力"))
        rule.onNodeWithText("平台能力").performClick()
        rule.onNodeWithText("权限矩阵").performClick()
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("发送通知", substring = true))
        rule.onAllNodesWithText("发送通知", substring = true).onFirst().assertExists()
    }
}
