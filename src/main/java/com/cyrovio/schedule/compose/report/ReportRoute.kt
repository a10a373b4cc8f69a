package com.cyrovio.schedule.compose.report

import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.cyrovio.schedule.compose.AppViewModel
import com.cyrovio.schedule.core.domain.insight.AttendanceStats
import com.cyrovio.schedule.core.domain.insight.CourseLoad
import com.cyrovio.schedule.core.domain.insight.GradeAnalytics
import com.cyrovio.schedule.core.domain.insight.StudyStats
import com.cyrovio.schedule.core.domain.report.ComparisonBuilder
import com.cyrovio.schedule.core.domain.report.HeatmapBuilder
import com.cyrovio.schedule.core.domain.report.StudyForecastBuilder
import com.cyrovio.schedule.core.domain.report.TermReportBuilder
import com.cyrovio.schedule.core.domain.report.WeeklyDigestBuilder

/** 从课表、作息、学期设置与调休记录汇总一个学期的报告输入。 */
fun reportDataOf(vm: AppViewModel, term: String = vm.repo.semesterStore.selectedTerm()): ReportData {
    val semester = vm.repo.semesterStore
    val store = vm.repo.courseStore
    val courses = store.filterByTerm(store.courses(), term)
    val slots = store.timeSlots(term)
    val start = semester.semesterStart(term)
    val totalWeeks = semester.totalWeeks(term)
    val entries = vm.repo.holidayStore.entries()
    val stats = StudyStats.compute(courses, slots, start.orEmpty(), totalWeeks, entries)
    return ReportData(
        courses = courses,
        stats = stats,
        load = CourseLoad.from(stats = stats, courses = courses, totalWeeks = totalWeeks),
        attendance = AttendanceStats.compute(emptyList(), courses),
        grades = GradeAnalytics.analyze(emptyList()),
        currentWeek = semester.currentWeekNumber(start)?.takeIf { it in 1..totalWeeks },
        totalWeeks = totalWeeks,
        semesterStart = start,
        termLabel = semester.formatTermLabel(term),
    )
}

/** 上一个学期的 id（"2024-2025-2" 的上一个是 "2024-2025-1"）。 */
private fun previousTerm(vm: AppViewModel, term: String): String {
    val (s, e, n) = vm.repo.semesterStore.parseTerm(term)
    return if (n == 2) "$s-$e-1" else "${s - 1}-${e - 1}-2"
}

private fun shareText(context: Context, text: String) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    context.startActivity(Intent.createChooser(send, "分享报告").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * 学习报告：首页 + 周报 / 学期报告 / 热力图 / 学期对比 / 期末预测，页内切换，返回键回到首页。
 */
@Composable
fun ReportRoute(vm: AppViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    var page by rememberSaveable { mutableStateOf("home") }
    val rev = vm.dataRevision
    val data = remember(rev) { runCatching { reportDataOf(vm) }.getOrNull() }
    val state = when {
        data == null -> ReportScreenState.ERROR
        !data.hasCourses -> ReportScreenState.EMPTY
        else -> ReportScreenState.READY
    }
    val home = { page = "home" }
    val share: (String) -> Unit = { shareText(context, it) }
    BackHandler(page != "home") { home() }
    when (page) {
        "digest" -> WeeklyDigestScreen(
            state,
            data?.let {
                WeeklyDigestBuilder.build(
                    stats = it.stats, week = it.currentWeek ?: 1, attendance = it.attendance, grades = it.grades,
                    load = it.load, semesterStart = it.semesterStart, totalWeeks = it.totalWeeks,
                )
            },
            home, share,
        )
        "term" -> TermReportScreen(
            state,
            data?.let { TermReportBuilder.build(stats = it.stats, grades = it.grades, attendance = it.attendance, totalWeeks = it.totalWeeks, termLabel = it.termLabel) },
            home, share,
        )
        "heatmap" -> HeatmapScreen(state, data?.let { HeatmapBuilder.build(it.stats, vm.repo.courseStore.timeSlots()) }, home, share)
        "comparison" -> {
            val previous = remember(rev) {
                runCatching { reportDataOf(vm, previousTerm(vm, vm.repo.semesterStore.selectedTerm())) }.getOrNull()
            }
            val comparison = if (data != null && previous != null) {
                ComparisonBuilder.build(data.stats, previous.stats, currentLabel = data.termLabel, previousLabel = previous.termLabel)
            } else null
            ComparisonScreen(if (comparison?.hasData == false) ReportScreenState.EMPTY else state, comparison, home, share)
        }
        "forecast" -> ForecastScreen(
            state,
            data?.let {
                StudyForecastBuilder.build(
                    stats = it.stats, currentWeek = it.currentWeek ?: 0, totalWeeks = it.totalWeeks, courses = it.courses,
                    grades = it.grades, attendance = it.attendance,
                )
            },
            home, share,
        )
        else -> ReportHomeScreen(
            state, data, onBack,
            onOpenDigest = { page = "digest" },
            onOpenTerm = { page = "term" },
            onOpenHeatmap = { page = "heatmap" },
            onOpenComparison = { page = "comparison" },
            onOpenForecast = { page = "forecast" },
            onShare = share,
        )
    }
}
