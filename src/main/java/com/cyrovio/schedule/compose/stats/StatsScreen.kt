package com.cyrovio.schedule.compose.stats

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.AppViewModel
import com.cyrovio.schedule.compose.ScheduleStatsCard
import com.cyrovio.schedule.compose.report.ReportBarChart
import com.cyrovio.schedule.compose.report.ReportBarItem
import com.cyrovio.schedule.compose.report.ReportRoute
import com.cyrovio.schedule.compose.report.ReportTopAction
import com.cyrovio.schedule.compose.report.reportDataOf
import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsDivider
import com.cyrovio.schedule.compose.uikit.DsGroupCard
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.core.domain.insight.StatsTime

/**
 * 学习统计（route `stats`）：本学期进度、每周学时、按星期 / 时段的分布、各课学时与课程负荷；
 * 「学习报告」进入周报、学期报告、热力图、学期对比与期末预测。
 */
@Composable
fun StatsScreen(vm: AppViewModel) {
    var showReport by rememberSaveable { mutableStateOf(false) }
    if (showReport) {
        BackHandler { showReport = false }
        ReportRoute(vm, onBack = { showReport = false })
        return
    }
    val rev = vm.dataRevision
    val report = remember(rev) { runCatching { reportDataOf(vm) }.getOrNull() }
    val plan = remember(rev) { vm.repo.courseStore.bigSectionPlan() }
    val data = report?.let {
        StatsPageData(it.courses, it.stats, it.load, it.attendance, it.grades, it.currentWeek, it.totalWeeks, it.semesterStart)
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            DsText(report?.termLabel ?: "本学期", DsType.title, Modifier.weight(1f), maxLines = 1)
            ReportTopAction("学习报告") { showReport = true }
        }
        if (data == null || data.stats.isEmpty) {
            DsGroupCard {
                DsText(
                    if (data == null) "统计失败：读取课表或学期设置时出错" else "还没有可以统计的课程：先设置开学日期与总周数，再导入或添加课程。",
                    DsType.helper,
                    Modifier.padding(16.dp),
                )
            }
            return@Column
        }
        val stats = data.stats
        val metrics = listOf(
            StatsMetric("总学时", StatsTime.formatDecimal(stats.totalMinutes / 60.0, 1), "h", "${stats.classCount} 节课"),
            StatsMetric(
                "周均学时",
                StatsTime.formatDecimal(stats.totalMinutes / 60.0 / data.totalWeeks.coerceAtLeast(1), 1),
                "h",
                "共 ${data.totalWeeks} 周",
            ),
            StatsMetric("课程", "${stats.courses.size}", "门", "重课 ${data.load.heavyCourses.size} 门"),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            metrics.forEach { m ->
                DsGroupCard(Modifier.weight(1f)) {
                    Column(Modifier.padding(12.dp)) {
                        DsText(m.label, DsType.badge.copy(color = DsColor.textHelper), maxLines = 1)
                        DsText(m.value + (m.unit ?: ""), DsType.title, maxLines = 1)
                        m.caption?.let { DsText(it, DsType.badge.copy(color = DsColor.textHelper), maxLines = 1) }
                    }
                }
            }
        }
        DsGroupCard {
            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                StatsSemesterRing(data.progress, data.currentWeek, data.totalWeeks, Modifier.size(112.dp))
                Spacer(Modifier.width(16.dp))
                Column(Modifier.weight(1f)) {
                    DsText("上课 ${stats.classDays} 天 · 空闲 ${stats.freeDays} 天", DsType.helper)
                    stats.busiestDay?.let { DsText("最忙 ${StatsTime.weekdayLabel(it.weekday)}", DsType.helper) }
                    stats.longestGap?.let { DsText("最长课间 ${StatsTime.formatMinutesCompact(it.minutes)}", DsType.helper) }
                }
            }
        }
        ScheduleStatsCard(backdrop = null, courses = data.courses, plan = plan, showBackdrop = false)

        StatsSection("每周学时", "第 1–${data.totalWeeks} 周") {
            ReportBarChart(
                items = stats.weeks.map {
                    ReportBarItem("${it.week}", it.minutes, StatsTime.formatMinutesCompact(it.minutes), highlight = it.week == data.currentWeek)
                },
            )
            stats.weeks.filter { it.classCount > 0 }.forEach {
                StatsLine("第 ${it.week} 周", "${it.classCount} 节 · ${StatsTime.formatMinutesCompact(it.minutes)}")
            }
        }
        StatsSection("本周按星期", data.currentWeek?.let { "第 $it 周" }) {
            val week = data.currentWeek
            val days = (1..7).map { day ->
                val sessions = stats.sessions.filter { it.week == week && it.weekday == day }
                com.cyrovio.schedule.core.domain.insight.DayLoad(day, sessions.size, sessions.sumOf { it.minutes })
            }
            StatsWeekdayBarChart(days, java.time.LocalDate.now().dayOfWeek.value)
        }
        StatsSection("时段分布", stats.busiestPart?.let { "最集中：${it.part.label}" }) {
            StatsPartStackedBar(stats.parts)
        }
        StatsSection("各课学时", "${stats.courses.size} 门") {
            StatsCourseBars(
                stats.courses.map {
                    StatsCourseBarItem(it.courseId, it.courseName, it.minutes, it.shareText, data.courseIndexById[it.courseId] ?: 0)
                },
            )
        }
        StatsSection("课程负荷", "重课门槛 ${data.load.heavyThreshold} 分") {
            data.load.entries.forEachIndexed { i, entry ->
                if (i > 0) DsDivider(inset = 0.dp)
                Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        DsText(entry.courseName, DsType.rowTitle, maxLines = 1)
                        DsText(
                            "每周 ${StatsTime.formatMinutesCompact(entry.weeklyMinutes)} · ${entry.activeWeeks} 周 · 最长连堂 ${entry.maxBlockSpan} 节",
                            DsType.helper,
                            maxLines = 2,
                        )
                    }
                    DsText("负荷 ${entry.score}", DsType.badge.copy(color = DsColor.textBody), maxLines = 1)
                    if (entry.heavy) {
                        Spacer(Modifier.width(6.dp))
                        DsBadge("重课", DsBadgeKind.Warning)
                    }
                }
            }
        }
        if (data.attendance.hasRecords) {
            StatsSection("出勤", data.attendance.overall.rateText) { StatsAttendanceBar(data.attendance.overall.counts) }
        }
    }
}

@Composable
private fun StatsSection(title: String, trailing: String?, content: @Composable () -> Unit) {
    Column {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            DsText(title, DsType.sectionHeader, Modifier.weight(1f), maxLines = 1)
            if (trailing != null) DsText(trailing, DsType.badge.copy(color = DsColor.textHelper), maxLines = 1)
        }
        DsGroupCard { Column(Modifier.padding(horizontal = 14.dp, vertical = 12.dp)) { content() } }
    }
}

@Composable
private fun StatsLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        DsText(label, DsType.helper, Modifier.weight(1f), maxLines = 1)
        DsText(value, DsType.badge.copy(color = DsColor.textBody), maxLines = 1)
    }
}
