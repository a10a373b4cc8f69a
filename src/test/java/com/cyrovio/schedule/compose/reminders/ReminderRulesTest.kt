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
import java.time.LocalDate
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
}
