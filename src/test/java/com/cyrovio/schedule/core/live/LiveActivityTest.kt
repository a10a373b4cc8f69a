package com.cyrovio.schedule.core.live

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.cyrovio.schedule.compose.LiveActivityScreen
import com.cyrovio.schedule.compose.LiveActivityWork
import com.cyrovio.schedule.compose.LiveActivityWorker
import com.cyrovio.schedule.core.data.CourseStore
import com.cyrovio.schedule.core.data.SemesterStore
import com.cyrovio.schedule.core.reminder.TestTimetable
import com.cyrovio.schedule.core.storage.AppPreferences
import java.time.LocalDate
import java.time.ZoneId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import kotlinx.coroutines.runBlocking

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LiveActivityTest {
    @get:Rule
    val rule = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun restoreZone() = TestTimetable.restoreZone()

    @Test
    fun liveActivityShowsTheClassInProgressTicksAtItsEndAndStopsAfter() {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val now = TestTimetable.todayWithRoom(60)
        val start = now.minusMinutes(10)
        val end = now.plusMinutes(40)
        TestTimetable.seed(context, LocalDate.now(), TestTimetable.Lesson("线性代数", start, end, "教三 C303"))
        val prefs = AppPreferences(context)
        prefs.liveActivityEnabled = true

        // Start: the scheduler starts the foreground service, which posts the ongoing notification.
        LiveActivityScheduler.reschedule(context)
        val started = shadowOf(context).nextStartedService
        assertEquals("com.cyrovio.schedule.core.live.START_ISLAND", started.action)
        val service = Robolectric.buildService(LiveActivityForegroundService::class.java, started).create().startCommand(0, 1).get()
        val ongoing = shadowOf(service).lastForegroundNotification
        assertEquals("线性代数", ongoing.extras.getString("android.title"))
        assertTrue(ongoing.extras.getCharSequence("android.text").toString().startsWith("上课中"))

        // Tick: the next wake is the end of the class.
        val tick = shadowOf(context.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        assertEquals(LocalDate.now().atTime(end).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), tick.triggerAtTime)
        val tickIntent = shadowOf(tick.operation).savedIntent
        assertEquals(LiveActivityScheduler.ACTION_TICK, tickIntent.action)

        // Stop: once no class is on (the timetable no longer has one), the tick removes it.
        CourseStore(prefs, SemesterStore(prefs)).saveCourses(emptyList())
        LiveActivityAlarmReceiver().onReceive(context, tickIntent)
        assertEquals(LiveActivityForegroundService::class.java.name, shadowOf(context).nextStoppedService.component?.className)
        val active = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(active.none { it.extras.getString("android.title") == "线性代数" })
    }

    @Test
    fun turningItOnInItsSettingsEnqueuesTheWorkerWhichStartsTheIslandDuringAClass() {
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val now = TestTimetable.todayWithRoom(60)
        TestTimetable.seed(context, LocalDate.now(), TestTimetable.Lesson("大学英语", now.minusMinutes(5), now.plusMinutes(45)))

        rule.setContent { LiveActivityScreen() }
        rule.onNode(hasClickAction() and hasAnySibling(hasText("开启灵动岛"))).performClick()

        assertTrue(AppPreferences(context).liveActivityEnabled)
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork(LiveActivityWork.UNIQUE_NAME).get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        while (shadowOf(context).nextStartedService != null) Unit
        runBlocking { TestListenableWorkerBuilder<LiveActivityWorker>(context).build().doWork() }
        assertEquals("com.cyrovio.schedule.core.live.START_ISLAND", shadowOf(context).nextStartedService.action)
    }
}
