package com.cyrovio.schedule.compose.search

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.cyrovio.schedule.compose.AppViewModel
import com.cyrovio.schedule.compose.ScheduleTargets
import com.cyrovio.schedule.compose.nav.AppRouter
import com.cyrovio.schedule.compose.stats.InsightTimetable
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchJobsTest {
    @get:Rule
    val rule = createComposeRule()
    private val vm = AppViewModel(ApplicationProvider.getApplicationContext())

    private fun text(t: String) = rule.onNodeWithText(t, substring = true, useUnmergedTree = true)
    private fun type(q: String) = rule.onNode(hasSetTextAction()).performTextReplacement(q)

    @Test
    fun findsCoursesEventsExamsAndSettingsPagesAndOpensTheResult() {
        InsightTimetable.seed(vm.core)
        vm.attachRouter(AppRouter())
        rule.setContent { SearchScreen(vm) }
        // Empty query: the popular courses and what can be searched (7 courses, 1 event, 1 exam, 16 settings pages).
        text("热门课程").assertExists()
        text("可搜索 25 条").assertExists()
        type("teacher:王")
        text("数据结构").performClick()
        assertEquals("ds", ScheduleTargets.courseId)
        type("社团")
        text("社团招新").performClick()
        assertEquals(vm.repo.courseStore.customEvents().single().id, ScheduleTargets.eventId)
        type("线性代数")
        text("E101").assertExists()
        type("提醒")
        text("课前提醒").assertExists()
        text("提醒规则").performClick()
        assertEquals("reminder-rules", vm.overlay)
        type("没有这门课")
        text("没有找到「没有这门课」").assertExists()
    }
}
