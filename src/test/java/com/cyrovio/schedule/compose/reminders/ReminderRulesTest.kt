package com.cyrovio.schedule.compose.reminders

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.performScrollToKey
import androidx.test.core.app.ApplicationProvider
import com.cyrovio.schedule.core.data.CourseStore
import com.cyrovio.schedule.core.data.SemesterStore
import com.cyrovio.schedule.core.domain.reminder.QuietPolicy
import com.cyrovio.schedule.core.domain.reminder.Recurrence
import com.cyrovio.schedule.core.reminder.ReminderRuleStore
import com.cyrovio.schedule.core.storage.AppPreferences
import com.cyrovio.schedule.core.reminder.ReminderScheduler
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertTrue
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReminderRulesTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun aRuleThatEndsBeforeItStartsIsNotSaved() {
        val prefs = AppPreferences(ApplicationProvider.getApplicationContext<Application>())
        val day = LocalDate.now().plusDays(3)
        CourseStore(prefs, SemesterStore(prefs)).addCustomEventSeries("社团例会", "活动", "19:00", "20:30", "学生活动中心", null, listOf(day.toString()))
        val id = "event:" + CourseStore(prefs, SemesterStore(prefs)).customEvents().single().id
        // A weekly repeat whose end date lies before its first day (as restored from an old backup).
        val broken = ReminderRuleStore.Setting(true, listOf(-30), quietPolicy = QuietPolicy.RESPECT, recurrence = Recurrence.Weekly(day, until = day.minusDays(7)))
        ReminderRuleStore(prefs).saveOverride(id, broken)

        rule.setContent { ReminderRulesScreen(courses = emptyList(), onBack = {}) }
        rule.onNode(hasScrollToKeyAction()).performScrollToKey("items")
        rule.onNodeWithText("社团例会").performClick()
        rule.onNodeWithText("震动").performClick()
        rule.onNodeWithText("保存").performClick()

        rule.onNodeWithText("无法保存：结束日期不能早于开始日期。").assertExists()
        assertEquals(broken, ReminderRuleStore(prefs).override(id))
    }

    @Test
    fun quietHoursAndARepeatLimitSetInTheEditorsAreSavedAndApplied() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val prefs = AppPreferences(context)
        CourseStore(prefs, SemesterStore(prefs)).addCustomEventSeries("社团例会", "活动", "19:00", "20:30", "学生活动中心", null, listOf(LocalDate.now().plusDays(3).toString()))
        val id = "event:" + CourseStore(prefs, SemesterStore(prefs)).customEvents().single().id
        rule.setContent { ReminderRulesScreen(courses = emptyList(), onBack = {}) }

        rule.onNodeWithText("启用免打扰").performClick()
        val quiet = ReminderRuleStore(prefs).quietHours()
        assertTrue(quiet.isQuiet(LocalDate.now().atTime(23, 0).atZone(ZoneId.systemDefault()).toInstant()))
        assertTrue(!quiet.isQuiet(LocalDate.now().atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant()))

        rule.onNode(hasScrollToKeyAction()).performScrollToKey("items")
        rule.onNodeWithText("社团例会").performClick()
        rule.onNode(hasScrollToKeyAction()).performScrollToKey("recurrence")
        rule.onNodeWithText("限制重复次数").performClick()
        rule.onNodeWithText("保存").performClick()

        assertEquals(10, ReminderScheduler.rules(context).single { it.id == id }.recurrence.count)
    }
}
