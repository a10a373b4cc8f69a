package com.cyrovio.schedule.compose.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.AhutButton
import com.cyrovio.schedule.compose.AhutButtonVariant
import com.cyrovio.schedule.compose.AhutCard
import com.cyrovio.schedule.compose.AppViewModel
import com.cyrovio.schedule.compose.GlassScreen
import com.cyrovio.schedule.compose.ScheduleTargets
import com.cyrovio.schedule.compose.courseTimeText
import com.cyrovio.schedule.compose.palAccent
import com.cyrovio.schedule.compose.palDanger
import com.cyrovio.schedule.compose.palTextHelper
import com.cyrovio.schedule.compose.weekdayLetters
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.core.data.HolidayStore
import com.cyrovio.schedule.core.domain.PeriodTimeline
import com.cyrovio.schedule.core.domain.ScheduleCalendar
import com.cyrovio.schedule.core.model.Course
import com.cyrovio.schedule.core.model.TimeSlot
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.launch

/**
 * 今日页：问候与签到、本周日期条、所选日期的课程（已按放假 / 调休上课换算）与自定义日程。
 */
@Composable
fun TodayScreen(vm: AppViewModel, today: LocalDate = LocalDate.now()) {
    val repo = vm.repo
    val rev = vm.dataRevision
    var date by remember(today) { mutableStateOf(today) }
    val slots = remember(rev) { repo.timeSlots() }
    val week = remember(rev, date) { repo.currentWeek(date) }
    val entry = remember(rev, date) { repo.holidayStore.entryFor(date) }
    val courses = remember(rev, date) { repo.coursesForDate(date) }
    val events = remember(rev, date) {
        repo.courseStore.customEvents().filter { it.date == date.toString() }.sortedBy { it.startTime }
    }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    GlassScreen { backdrop ->
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
            Column(Modifier.padding(horizontal = 20.dp, vertical = 12.dp)) {
                BasicText(greetingOf(LocalTime.now()), style = HomeType.Greeting)
                Spacer(Modifier.height(4.dp))
                BasicText(
                    "${today.monthValue}月${today.dayOfMonth}日 周${weekdayLetters[today.dayOfWeek.value - 1]}" +
                        (repo.currentWeek(today)?.let { " · 第 $it 周" } ?: " · 不在教学周内"),
                    style = HomeType.DateRow,
                )
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    BasicText("每日签到领积分", style = HomeType.Small, modifier = Modifier.weight(1f))
                    AhutButton("签到", { scope.launch { greetingCheckin(vm, context) } },
                        variant = AhutButtonVariant.Secondary, small = true)
                }
            }
            DayStrip(date, onPick = { date = it })
            Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                BasicText(
                    if (date == today) "今日课程" else "${date.monthValue}月${date.dayOfMonth}日 周${weekdayLetters[date.dayOfWeek.value - 1]}",
                    style = HomeType.TodayTitle, modifier = Modifier.weight(1f),
                )
                if (date != today) BasicText("回到今天", style = HomeType.BackToday, modifier = Modifier.clickable { date = today })
            }
            dayNote(entry, week)?.let { BasicText(it, style = HomeType.Badge, modifier = Modifier.padding(horizontal = 20.dp)) }
            if (courses.isEmpty() && events.isEmpty()) {
                val empty = if (entry != null && entry.isNoClass()) "${entry.name.ifBlank { entry.type.label }}，没有课" else "这一天没有课"
                BasicText(empty, style = HomeType.Empty, modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp))
            }
            courses.forEach { c ->
                val state = if (date == today) stateOf(c, slots, LocalTime.now()) else null
                AhutCard(backdrop, Modifier.clickable { ScheduleTargets.courseId = c.id; vm.navigate("course-detail") }) {
                    TodayCourseRow(c, slots, state)
                }
            }
            if (events.isNotEmpty()) {
                BasicText("日程", style = HomeType.PeriodHead, modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp))
                events.forEach { e ->
                    AhutCard(backdrop, Modifier.clickable { ScheduleTargets.eventId = e.id; vm.navigate("event-edit") }) {
                        BasicText(e.title, style = HomeType.CourseName.copy(color = palAccent))
                        BasicText(
                            listOfNotNull(e.type, listOfNotNull(e.startTime, e.endTime).joinToString("-"), e.location).joinToString(" · "),
                            style = HomeType.CourseMeta.copy(color = palTextHelper),
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun TodayCourseRow(c: Course, slots: List<TimeSlot>, state: CourseState?) {
    val color = DsColor.course(c.colorIndex)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Spacer(Modifier.width(4.dp).height(36.dp).clip(RoundedCornerShape(2.dp)).background(color.border))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            BasicText(c.name, style = HomeType.CourseName.copy(color = color.text))
            BasicText(
                listOf(courseTimeText(slots, c), c.position, c.teacher).filter { it.isNotBlank() }.joinToString(" · "),
                style = HomeType.CourseMeta.copy(color = palTextHelper),
            )
        }
        state?.let {
            val (label, tone) = when (it) {
                CourseState.FINISHED -> "已结束" to palTextHelper
                CourseState.CURRENT -> "上课中" to palDanger
                CourseState.UPCOMING -> "待上课" to palAccent
            }
            BasicText(label, style = HomeType.CourseTime.copy(color = tone))
        }
    }
}

/** 本周一至周日的日期条，点一天切换。 */
@Composable
private fun DayStrip(selected: LocalDate, onPick: (LocalDate) -> Unit) {
    val monday = ScheduleCalendar.mondayOfWeekOf(selected)
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        (0L..6L).map { monday.plusDays(it) }.forEach { d ->
            val active = d == selected
            Column(
                Modifier.clip(RoundedCornerShape(10.dp))
                    .background(if (active) palAccent.copy(alpha = 0.16f) else androidx.compose.ui.graphics.Color.Transparent)
                    .clickable { onPick(d) }.padding(horizontal = 8.dp, vertical = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                BasicText("周${weekdayLetters[d.dayOfWeek.value - 1]}", style = HomeType.WeekdayName)
                BasicText("${d.dayOfMonth}", style = HomeType.WeekdayDate)
            }
        }
    }
}

private fun greetingOf(now: LocalTime): String = when (now.hour) {
    in 5..10 -> "早上好"
    in 11..12 -> "中午好"
    in 13..17 -> "下午好"
    else -> "晚上好"
}

/** 放假 / 调休上课 / 教学周提示。 */
private fun dayNote(entry: HolidayStore.HolidayEntry?, week: Int?): String? = when {
    entry?.type == HolidayStore.Type.MAKEUP_CLASS -> "调休上课：按 ${entry.sourceDate ?: "?"} 的课表"
    entry != null -> "${entry.type.label}${entry.name.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""}"
    week != null -> "第 $week 周"
    else -> null
}

/** 按作息判断课程在 [now] 时已结束、进行中还是未开始；作息里没有该节次时为未开始。 */
private fun stateOf(c: Course, slots: List<TimeSlot>, now: LocalTime): CourseState {
    val start = PeriodTimeline.parseClock(PeriodTimeline.slotFor(slots, c.startSection)?.startTime)
    val end = PeriodTimeline.parseClock(PeriodTimeline.slotFor(slots, c.endSection)?.endTime)
    return when {
        end != null && now.isAfter(end) -> CourseState.FINISHED
        start != null && !now.isBefore(start) -> CourseState.CURRENT
        else -> CourseState.UPCOMING
    }
}
