/*
 * Lays out one schedule change inside a caller-supplied ColumnScope. A header row holds the course
 * name and change type, followed by a line with teacher, class and department. Next come the
 * pre-change and post-change arrangements, each under a bold heading, and a final line with method
 * and status.
 */
package com.cyrovio.schedule.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.core.data.JwApi

internal class ScheduleChangeContent(private val c: JwApi.ScheduleChangeItem) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) = with(columnScope) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the course name all leftover width, which keeps the change type
            // pinned to the row's end.
            AhutText(c.courseName, palTextPrimary, 14, FontWeight.Bold, Modifier.weight(1f))
            AhutText(c.changeType, palAccent, 12, FontWeight.Bold)
        }
        Spacer(Modifier.height(5.dp))
        AhutText("教师: ${c.teacher}   班级: ${c.className}   院系: ${c.department}", palTextHelper, 11)
        Spacer(Modifier.height(6.dp))
        AhutText("调前安排", palTextHelper, 12, FontWeight.Bold)
        AhutText("周次: ${c.originalWeeks}   时间: ${c.originalTime}   地点: ${c.originalLocation}", palTextHelper, 11)
        Spacer(Modifier.height(6.dp))
        // The post-change block uses palAccent and Medium weight so it stands apart from the
        // helper-coloured pre-change block.
        AhutText("调后安排", palAccent, 12, FontWeight.Bold)
        AhutText("周次: ${c.adjustWeekTo}   时间: ${c.newTime}   地点: ${c.newLocation}", palAccent, 11, FontWeight.Medium)
        Spacer(Modifier.height(6.dp))
        AhutText("方式: ${c.changeMethod}   状态: ${c.status}", palTextHelper, 11)
    }
}
