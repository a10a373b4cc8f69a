package com.cyrovio.schedule.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyrovio.schedule.core.data.HolidayStore
import java.time.LocalDate
import java.time.YearMonth

// 月历：一行星期表头 + 按整周补齐的日期格
@Composable
private fun MonthCalendar(
    month: YearMonth,
    today: LocalDate,
    byDate: Map<String, HolidayStore.HolidayEntry>,
    selected: LocalDate,
    onSelect: (LocalDate) -> Unit
) {
    val firstDow = month.atDay(1).dayOfWeek.value // 1=Mon..7=Sun
    val lead = firstDow - 1 // 周一为首列
    val dim = month.lengthOfMonth()
    // Rounds the leading blanks plus the days up to whole weeks; a 31-day month starting on
    // Wednesday gives (2 + 31 + 6) / 7 * 7 = 35 cells.
    val cells = ((lead + dim + 6) / 7) * 7

    // 表头一周
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // This order must match lead, which puts Monday in the first column.
        listOf("一", "二", "三", "四", "五", "六", "日").forEach {
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                BasicText(it, style = TextStyle(color = getTextHelper(), fontSize = 11.sp, fontWeight = FontWeight.Bold))
            }
        }
    }
    Spacer(Modifier.height(4.dp))

    // 日期格
    var idx = 0
    while (idx < cells) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            repeat(7) { col ->
                val dayNum = idx + col - lead + 1
                // Cells before day 1 or past the month's last day get no date and stay blank, so
                // every row holds exactly 7 cells.
                val date = if (dayNum in 1..dim) month.atDay(dayNum) else null
                Box(Modifier.weight(1f).padding(2.dp), contentAlignment = Alignment.TopStart) {
                    if (date != null) {
                        DayCell(
                            date = date,
                            entry = byDate[date.toString()],
                            isToday = date == today,
                            isSelected = date == selected,
                            onSelect = onSelect
                        )
                    } else {
                        // Blank cells still take height, so they don't collapse in rows with
                        // leading or trailing blanks.
                        Spacer(Modifier.height(38.dp))
                    }
                }
            }
        }
        idx += 7
    }
}
