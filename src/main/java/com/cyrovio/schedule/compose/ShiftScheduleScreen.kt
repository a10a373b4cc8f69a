package com.cyrovio.schedule.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.core.domain.ScheduleCalendar
import java.time.LocalDate

/**
 * 排班课表：把每张课表（多课表里的每一份）排成一列，看同一天各自的课，方便对空闲时间。
 */
@Composable
fun ShiftScheduleScreen(vm: AppViewModel, today: LocalDate = LocalDate.now()) {
    val multi = vm.core.multiSchedule
    val rev = vm.dataRevision
    var day by remember { mutableStateOf(today.dayOfWeek.value) }
    val week = remember(rev) { vm.repo.currentWeek(today) }
    val slots = remember(rev) { vm.repo.timeSlots() }
    val columns = remember(rev) {
        val current = multi.currentId()
        multi.schedules().map { m ->
            ScheduleColumnData(m.id, m.name, multi.coursesOf(m.id).orEmpty(), m.id == current)
        }
    }
    GlassScreen { _ ->
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
            AhutSectionTitle("排班课表 · ${week?.let { "第 $it 周" } ?: "学期外"}")
            Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                (1..7).forEach { d -> ActionChip("周${weekdayLetters[d - 1]}", day == d) { day = d } }
            }
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                columns.forEach { col ->
                    val list = col.courses.filter { it.day == day && (week == null || ScheduleCalendar.isActiveInWeek(it, week)) }
                        .sortedBy { it.startSection }
                    Column(Modifier.width(140.dp).background(palAccent.copy(alpha = if (col.isCurrent) 0.10f else 0.04f), RoundedCornerShape(12.dp))
                        .clickable(enabled = !col.isCurrent) { multi.switchTo(col.id); vm.bumpData() }.padding(10.dp)) {
                        AhutText(col.name + if (col.isCurrent) "（当前）" else "", palTextPrimary, 13, FontWeight.Bold)
                        if (list.isEmpty()) AhutText("这天没课", palTextHelper, 11)
                        list.forEach { c ->
                            AhutText(c.name, palTextPrimary, 12, FontWeight.Medium, Modifier.padding(top = 6.dp))
                            AhutText(courseTimeText(slots, c), palTextHelper, 10)
                        }
                    }
                }
            }
            AhutText("点一列可切换为当前课表。", palTextHelper, 11, modifier = Modifier.padding(horizontal = 16.dp))
        }
    }
}
