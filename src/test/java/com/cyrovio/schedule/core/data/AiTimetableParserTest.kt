package com.cyrovio.schedule.core.data

import com.cyrovio.schedule.core.data.JwApi.ImportedCourse
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The AI timetable parser's local rules: key-value blocks, table rows, free lines, fenced JSON. */
@RunWith(RobolectricTestRunner::class)
class AiTimetableParserTest {

    @Test
    fun keyValueBlocksTableRowsAndFreeLines() {
        val result = AiTimetableParser.parse(
            """
            开学日期：2025-02-24
            总周数：18

            课程：线性代数
            老师：陈老师
            地点：教一205
            时间：周二 1-2节
            周次：1-15周（单）

            | 课程 | 星期 | 节次 | 周次 | 地点 | 教师 |
            |---|---|---|---|---|---|
            | 高等数学 | 1 | 3-4 | 1-16 | 教一101 | 王老师 |

            - 星期四 第2大节 大学物理 @实验楼302 刘老师 2-8周(双)
            - 周五 14:30-16:10 形势与政策 @教三101 1,3,5周
            """.trimIndent(),
        )
        assertEquals("2025-02-24", result.semesterStart)
        assertEquals(18, result.totalWeeks)
        assertEquals(
            setOf(
                ImportedCourse("线性代数", "教一205", 2, 1, 2, listOf(1, 3, 5, 7, 9, 11, 13, 15), "陈老师"),
                ImportedCourse("高等数学", "教一101", 1, 3, 4, (1..16).toList(), "王老师"),
                ImportedCourse("大学物理", "实验楼302", 4, 3, 4, listOf(2, 4, 6, 8), "刘老师"),
                ImportedCourse("形势与政策", "教三101", 5, 5, 6, listOf(1, 3, 5), ""),
            ),
            result.courses.toSet(),
        )
    }

    @Test
    fun fencedJsonSkipsRowsWithoutAValidDayOrName() {
        val result = AiTimetableParser.parse(
            "下面是课表：\n```json\n{\"totalWeeks\": 16, \"courses\": [" +
                "{\"name\": \"C语言\", \"day\": 3, \"startSection\": 6, \"endSection\": 5, \"weeks\": \"1-4\"}," +
                "{\"name\": \"体育\", \"day\": 9, \"startSection\": 1, \"endSection\": 2}," +
                "{\"name\": \"12\", \"day\": 1, \"startSection\": 1, \"endSection\": 2}]}\n```",
        )
        assertEquals(16, result.totalWeeks)
        assertEquals(listOf(ImportedCourse("C语言", "", 3, 5, 6, listOf(1, 2, 3, 4), "")), result.courses)
    }

    @Test
    fun clockTimesWithoutSectionWordTurnIntoSections() {
        val result = AiTimetableParser.parse(
            """
            课程：概率论
            时间：周一 8:00-9:35

            - 周五 14:30-16:10 形势与政策 @教三101
            """.trimIndent(),
        )
        assertEquals(
            setOf(
                ImportedCourse("概率论", "", 1, 1, 2, emptyList(), ""),
                ImportedCourse("形势与政策", "教三101", 5, 5, 6, emptyList(), ""),
            ),
            result.courses.toSet(),
        )
    }

    @Test
    fun textWithoutCoursesSaysSo() {
        assertEquals(listOf("未能从文本中识别出课程"), AiTimetableParser.parse("明天记得交作业").warnings)
    }
}
