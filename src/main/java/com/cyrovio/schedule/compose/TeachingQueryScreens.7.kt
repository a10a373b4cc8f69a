package com.cyrovio.schedule.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.core.data.JwApi
import com.kyant.backdrop.Backdrop

/**
 * Order matters: index di maps to course day di + 1, so 星期一 is day 1 and 星期日 is day 7.
 */
private val TQ_DAY_NAMES = listOf("星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日")
/**
 * Row index pi is matched against sectionToPeriodIndex(startSection), so this list's order decides
 * which row each course lands in.
 */
private val MAJOR_PERIODS = listOf("第一大节", "第二大节", "第三大节", "第四大节", "第五大节")

@Composable
private fun QueryCourseTable(backdrop: Backdrop, courses: List<JwApi.ImportedCourse>) {
    AhutSectionTitle("课表视图")
    AhutCard(backdrop) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // This counts every course passed in, including any whose day or period index falls
            // outside the grid and so gets no cell.
            AhutText("共 ${courses.size} 门课程", color = PalAccent, fontSize = 13, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        }
        Spacer(Modifier.height(8.dp))
        // 横向滚动
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
            Column {
                Row {
                    // Header widths must match the cell widths below (72dp and 104dp) or the
                    // columns misalign. The full table is 72 + 7 × 104 = 800dp wide, hence the
                    // horizontal scroll.
                    TableTh("节次",72.dp)
                    TQ_DAY_NAMES.forEach { TableTh(it,104.dp) }
                }
                MAJOR_PERIODS.forEachIndexed { pi, period ->
                    Row(verticalAlignment = Alignment.Top) {
                        Box(Modifier.width(72.dp).heightIn(min = 56.dp).padding(end = 4.dp, top = 4.dp), contentAlignment = Alignment.TopStart) {
                            AhutText(period, color = PalTextPrimary, fontSize = 11, fontWeight = FontWeight.Medium, maxLines = 2)
                        }
                        TQ_DAY_NAMES.indices.forEach { di ->
                            val day = di + 1
                            // Placement uses only the start section, so a course shows in one row
                            // however many sections it spans. Courses sharing a cell stack
                            // vertically and the cell grows past its 56dp minimum.
                            val dayCourses = courses.filter { c ->
                                c.day == day && sectionToPeriodIndex(c.startSection) == pi
                            }
                            Box(
                                Modifier
                                    .width(104.dp)
                                    .heightIn(min = 56.dp)
                                    .padding(end = 4.dp, top = 2.dp, bottom = 2.dp),
                                contentAlignment = Alignment.TopStart
                            ) {
                                Column {
                                    dayCourses.forEach { c ->
                                        Column(
                                            Modifier
                                                .fillMaxWidth()
                                                .clip(RoundedCornerShape(8.dp))
                                                .background(PalAccent.copy(alpha = 0.1f))
                                                .padding(horizontal = 5.dp, vertical = 3.dp)
                                        ) {
                                            AhutText(c.name, color = PalAccent, fontSize = 11, fontWeight = FontWeight.Bold, maxLines = 2)
                                            // An empty location or teacher is skipped rather than
                                            // left as a blank line.
                                            if (c.position.isNotEmpty()) AhutText(c.position, color = PalTextHelper, fontSize = 10, maxLines = 2)
                                            if (c.teacher.isNotEmpty()) AhutText(c.teacher, color = PalTextHelper, fontSize = 10, maxLines = 2)
                                        }
                                        Spacer(Modifier.height(4.dp))
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
