package com.cyrovio.schedule.compose.stats

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.cyrovio.schedule.compose.AppViewModel
import com.cyrovio.schedule.compose.report.reportDataOf
import com.cyrovio.schedule.core.domain.report.ComparisonBuilder
import com.cyrovio.schedule.core.domain.report.HeatmapBuilder
import com.cyrovio.schedule.core.domain.report.StudyForecastBuilder
import com.cyrovio.schedule.core.domain.report.WeeklyDigestBuilder
import com.cyrovio.schedule.core.domain.insight.StatsTime
import com.cyrovio.schedule.core.model.Course
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatsReportJobsTest {
    @get:Rule
    val rule = createComposeRule()
    private val vm = AppViewModel(ApplicationProvider.getApplicationContext())

    private fun text(t: String) = rule.onNodeWithText(t, substring = true, useUnmergedTree = true)
    private fun exact(t: String) = rule.onNodeWithText(t, useUnmergedTree = true)
    private fun all(t: String) = rule.onAllNodesWithText(t, substring = true, useUnmergedTree = true)

    @Test
    fun statsShowsHoursPerWeekAndCourseLoad() {
        InsightTimetable.seed(vm.core, withToday = false)
        rule.setContent { StatsScreen(vm) }
        text("第 1 周").performScrollTo()
        // Of the 16 weeks, 8 have 4 classes (6h), 5 have 3 and 3 have 5.
        all("4 节 · ${StatsTime.formatMinutesCompact(360)}").assertCountEquals(8)
        all("3 节 · ${StatsTime.formatMinutesCompact(270)}").assertCountEquals(5)
        all("5 节 · ${StatsTime.formatMinutesCompact(450)}").assertCountEquals(3)
        // Course load: each of the two 高等数学 courses meets once a week for 2 sections over all 16 weeks.
        all("每周 ${StatsTime.formatMinutesCompact(90)} · 16 周").assertCountEquals(2)
        exact("课程负荷").assertExists()
    }

    @Test
    fun eachReportScreenShowsWhatTheDomainComputes() {
        InsightTimetable.seed(vm.core, withToday = false)
        // The term before: only 高等数学, once a week, 10 weeks.
        val semester = vm.repo.semesterStore
        val (s, e, n) = semester.parseTerm(semester.selectedTerm())
        val previous = if (n == 2) "$s-$e-1" else "${s - 1}-${e - 1}-2"
        semester.setSemesterStart(InsightTimetable.start.minusWeeks(26).toString(), previous)
        semester.setTotalWeeks(10, previous)
        vm.repo.courseStore.saveCourses(
            vm.repo.courseStore.courses() + Course("old", "高等数学", "张老师", "A101", 1, 1, 2, 0, weeks = (1..10).toList(), term = previous),
        )
        val data = reportDataOf(vm)
        val digest = WeeklyDigestBuilder.build(data.stats, 4, data.attendance, data.grades, data.load, data.semesterStart, data.totalWeeks)
        val comparison = ComparisonBuilder.build(data.stats, reportDataOf(vm, previous).stats, currentLabel = data.termLabel, previousLabel = semester.formatTermLabel(previous))
        val forecast = StudyForecastBuilder.build(data.stats, 4, 16, data.courses, data.grades, data.attendance)

        rule.setContent { StatsScreen(vm) }
        exact("学习报告").performScrollTo().performClick()
        exact("每周小结").performScrollTo().performClick()
        text(digest.headline).assertExists()
        text("返回").performScrollTo().performClick()
        exact("学期报告").performScrollTo().performClick()
        text("共 ${data.stats.classCount} 节课").assertExists()
        text("返回").performScrollTo().performClick()
        exact("时间热力图").performScrollTo().performClick()
        text("峰值 ${HeatmapBuilder.build(data.stats, InsightTimetable.slots).grid.maxMinutes} 分钟").assertExists()
        text("返回").performScrollTo().performClick()
        exact("学期对比").performScrollTo().performClick()
        text(comparison.headline).assertExists()
        text("返回").performScrollTo().performClick()
        exact("期末预测").performScrollTo().performClick()
        text(StatsTime.formatDecimal(forecast.projectedTotalMinutes / 60.0, 1)).assertExists()
    }
}
