package com.cyrovio.schedule.compose.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyrovio.schedule.compose.AppViewModel
import com.cyrovio.schedule.compose.CourseBlock
import com.cyrovio.schedule.compose.ScheduleTargets
import com.cyrovio.schedule.compose.WeekColumn
import com.cyrovio.schedule.compose.palAccent
import com.cyrovio.schedule.compose.palDanger
import com.cyrovio.schedule.compose.palTextHelper
import com.cyrovio.schedule.compose.scrollToNextPage
import com.cyrovio.schedule.compose.scrollToPreviousPage
import com.cyrovio.schedule.compose.scrollToWeekPage
import com.cyrovio.schedule.compose.toBlock
import com.cyrovio.schedule.compose.weekdayLetters
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.core.data.HolidayStore
import com.cyrovio.schedule.core.domain.BigSectionPlanner
import com.cyrovio.schedule.core.domain.GridItem
import com.cyrovio.schedule.core.domain.PeriodTimeline
import com.cyrovio.schedule.core.domain.ScheduleAdjustments
import com.cyrovio.schedule.core.domain.ScheduleCalendar
import com.cyrovio.schedule.core.domain.WeekGridModel
import com.cyrovio.schedule.core.model.Course
import com.cyrovio.schedule.core.model.TimeSlot
import java.time.LocalDate
import kotlinx.coroutines.launch

private val ROW_HEIGHT = 52.dp
private val TIME_COLUMN = 34.dp

/**
 * 周课表：左右翻页切换周次，每页是按作息排布的一周网格（放假列清空、调休上课列补上被补那天的课）。
 */
@Composable
fun WeekScreen(vm: AppViewModel, today: LocalDate = LocalDate.now()) {
    val repo = vm.repo
    val rev = vm.dataRevision
    val sem = repo.semesterStore
    val term = remember(rev) { sem.selectedTerm() }
    val start = remember(rev) { sem.effectiveSemesterStart(term, today) }
    val totalWeeks = remember(rev) { sem.totalWeeks(term) }
    val currentWeek = remember(rev) { repo.currentWeek(today) }
    val courses = remember(rev) { repo.coursesForSelectedTerm() }
    val slots = remember(rev) { repo.timeSlots() }
    val entries = remember(rev) { repo.holidayStore.entries() }
    val pager = rememberPagerState(((currentWeek ?: 1) - 1).coerceIn(0, totalWeeks - 1)) { totalWeeks }
    val scope = rememberCoroutineScope()

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            BasicText("‹ 上周", style = HomeType.BackToday, modifier = Modifier.clickable { scope.launch { scrollToPreviousPage(pager) } })
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                val shown = pager.currentPage + 1
                BasicText("第 $shown 周", style = HomeType.TodayTitle)
                BasicText(if (shown == currentWeek) "本周" else "共 $totalWeeks 周", style = HomeType.Small)
            }
            BasicText("下周 ›", style = HomeType.BackToday, modifier = Modifier.clickable { scope.launch { scrollToNextPage(pager) } })
        }
        if (currentWeek != null && pager.currentPage + 1 != currentWeek) {
            BasicText("回到本周", style = HomeType.BackToday, modifier = Modifier.padding(horizontal = 16.dp)
                .clickable { scope.launch { scrollToWeekPage(pager, currentWeek) } })
        }
        HorizontalPager(pager, Modifier.fillMaxSize()) { page ->
            WeekGrid(page + 1, start, totalWeeks, today, courses, slots, entries) { c ->
                ScheduleTargets.courseId = c.id
                vm.navigate("course-detail")
            }
        }
    }
}

@Composable
private fun WeekGrid(
    week: Int,
    start: String,
    totalWeeks: Int,
    today: LocalDate,
    courses: List<Course>,
    slots: List<TimeSlot>,
    entries: List<HolidayStore.HolidayEntry>,
    onOpen: (Course) -> Unit,
) {
    val dates = remember(week, start, totalWeeks) { ScheduleCalendar.datesOfWeek(start, week, totalWeeks) }
    val byDay = remember(week, dates, courses, entries) {
        (1..7).associateWith { d ->
            dates.getOrNull(d - 1)?.let { ScheduleAdjustments.coursesForDate(courses, it, start, totalWeeks, entries) }
                ?: courses.filter { it.day == d && it.occursInWeek(week) }
        }
    }
    // 周末没课时收起这两列。
    val columns = (1..7).map { d ->
        val date = dates.getOrNull(d - 1)
        WeekColumn(d, d, hidden = d >= 6 && byDay[d].isNullOrEmpty(),
            badge = date?.let { ScheduleAdjustments.dayBadge(it, entries) },
            dateText = date?.let { "${it.monthValue}/${it.dayOfMonth}" }.orEmpty(), isToday = date == today)
    }.filterNot { it.hidden }
    val rows = maxOf(PeriodTimeline.rows(slots).size, 1)
    val plan = remember(slots, courses) { BigSectionPlanner.resolve(slots, courses.maxOfOrNull { it.endSection } ?: 0) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Row(Modifier.fillMaxWidth().padding(end = 4.dp)) {
            Spacer(Modifier.width(TIME_COLUMN))
            columns.forEach { col -> DayHeader(col, Modifier.weight(1f)) }
        }
        Row(Modifier.fillMaxWidth().padding(end = 4.dp)) {
            Column(Modifier.width(TIME_COLUMN)) {
                (1..rows).forEach { n ->
                    val shade = plan.groupOf(n) % 2 == 0
                    Column(Modifier.height(ROW_HEIGHT).fillMaxWidth()
                        .background(if (shade) palAccent.copy(alpha = 0.05f) else Color.Transparent),
                        horizontalAlignment = Alignment.CenterHorizontally) {
                        BasicText("$n", style = HomeType.WeekdayName)
                        PeriodTimeline.slotFor(slots, n)?.let { BasicText(it.startTime, style = HomeType.WeekdayDate.copy(fontSize = 9.sp)) }
                    }
                }
            }
            columns.forEach { col ->
                val items = byDay[col.actualDay].orEmpty().map { GridItem(it.id, it.startSection, it.endSection, course = it) }
                val groups = WeekGridModel.build(items, slots)
                BoxWithConstraints(Modifier.weight(1f).height(ROW_HEIGHT * rows)) {
                    val w = maxWidth
                    groups.forEach { g ->
                        g.cells.forEach { cell ->
                            val c = cell.course ?: return@forEach
                            CourseCell(
                                c.toBlock(), g.conflict,
                                Modifier.offset(x = w * cell.left + (cell.stackIndex * 3).dp, y = ROW_HEIGHT * cell.topRows)
                                    .width(w * cell.width).height(ROW_HEIGHT * cell.heightRows).padding(1.5.dp)
                                    .clickable { onOpen(c) },
                            )
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun DayHeader(col: WeekColumn, modifier: Modifier) {
    Column(modifier.padding(vertical = 4.dp)
        .background(if (col.isToday) palAccent.copy(alpha = 0.12f) else Color.Transparent, RoundedCornerShape(8.dp)),
        horizontalAlignment = Alignment.CenterHorizontally) {
        BasicText("周${weekdayLetters[col.displayWeekday - 1]}", style = HomeType.WeekdayName)
        BasicText(col.dateText, style = HomeType.WeekdayDate)
        col.badge?.let { BasicText(it, style = HomeType.Badge.copy(color = if (it == "补") palAccent else palDanger, fontSize = 10.sp)) }
    }
}

@Composable
private fun CourseCell(block: CourseBlock, conflict: Boolean, modifier: Modifier) {
    val color = DsColor.course(block.colorIndex)
    Box(modifier.fillMaxHeight().clip(RoundedCornerShape(6.dp)).background(color.bg)
        .border(if (conflict) 1.dp else 0.5.dp, if (conflict) palDanger else color.border, RoundedCornerShape(6.dp))
        .padding(3.dp)) {
        Column {
            BasicText(block.name, style = HomeType.CourseMeta.copy(color = color.text, fontSize = 10.sp, lineHeight = 12.sp),
                maxLines = 4, overflow = TextOverflow.Ellipsis)
            if (block.room.isNotBlank()) {
                BasicText("@${block.room}", style = HomeType.CourseMeta.copy(color = palTextHelper, fontSize = 9.sp, lineHeight = 11.sp),
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
