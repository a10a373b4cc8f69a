package com.cyrovio.schedule.core.data

import com.cyrovio.schedule.core.data.academic.CourseGrade
import com.cyrovio.schedule.core.data.academic.GradeLevel
import com.cyrovio.schedule.core.data.academic.ScoreParser
import org.junit.Assert.assertEquals
import org.junit.Test

/** The academic system's parsing rules: week lists, the timetable grid, grade summaries, building filters, free periods. */
class JwParsingTest {

    @Test
    fun weeksKeepOnlyOddOrEvenWhenMarked() {
        assertEquals((1..15 step 2).toList(), JwApi.parseWeeks("1-15(单周)"))
        assertEquals(listOf(2, 4, 6, 8), JwApi.parseWeeks("2,3-8(双周)"))
        assertEquals((1..8).toList() + (10..16), JwApi.parseWeeks("1-8,10-16(周)"))
    }

    @Test
    fun gridSplitsCoursesOfOneCellAndReadsDaySectionsAndWeeks() {
        val cell = """<div class="kbcontent">操作系统<br/><font title="老师">周建国</font><br/>
            <font title="周次(节次)">1-16(周)[01-02节]</font><br/><font title="教室">教一101</font><br/>
            ---------------------<br/>概率论<br/><font title="老师">刘洋</font>
            <font title="周次(节次)">1-15(单周)[03-04节]</font><font title="教室">教二301</font></div>"""
        val html = """<table id="kbtable"><tr><th>第一大节</th><td>&nbsp;</td><td>$cell</td></tr></table>"""
        val courses = JwApi.parseCourseGrid(html)
        assertEquals(listOf("操作系统", "概率论"), courses.map { it.name })
        assertEquals(listOf(2, 2), courses.map { it.day })
        assertEquals(3 to 4, courses[1].startSection to courses[1].endSection)
        assertEquals(listOf("周建国" to "教一101", "刘洋" to "教二301"), courses.map { it.teacher to it.position })
        assertEquals(8, courses[1].weeks.size)
    }

    private fun grade(score: String, credit: String, gpa: String) =
        JwApi.Grade(0, "t", "c", "n", "", score, credit, "", gpa, "", "", "", null, null, null, null)

    @Test
    fun summaryWeighsNumericScoresByCreditAndCountsWordFails() {
        val s = JwApi.summarize(listOf(grade("90", "4", "4.0"), grade("60", "2", "1.0"), grade("不及格", "1", "0"), grade("合格", "1", "")))
        assertEquals(4, s.totalCount)
        assertEquals("8.00", s.totalCredit)
        assertEquals("3.00", s.avgGpa)
        assertEquals("80.00", s.avgScore)
        assertEquals(1 to 3, s.failCount to s.passCount)
        assertEquals("", JwApi.summarize(listOf(grade("优秀", "2", "4.0"))).avgScore)
    }

    @Test
    fun buildingsFilteredAndOrderedPerCampus() {
        fun opts(vararg names: String) = names.map { JwApi.CascadeOption(it, it) }
        assertEquals(opts("教一", "教二", "教三B"), ClassroomLogic.filterAndOrderBuildings("佳山校区", opts("教三B", "图书馆", "教一", "教二")))
        // 东教A is dropped only as a whole name; 东教A楼 is a different building.
        assertEquals(opts("东教A楼", "东教B", "东教一南"), ClassroomLogic.filterAndOrderBuildings("2", opts("东教一南", "东教A", "东教B", "西区", "东教A楼")))
        assertEquals(opts("Z", "A"), ClassroomLogic.filterAndOrderBuildings("新校区", opts("Z", "A")))
    }

    @Test
    fun periodsMapToOverlappingSlotsAndOneBusySlotExcludesARoom() {
        assertEquals(listOf(0, 1, 4), ClassroomLogic.slotIndicesForChunks(listOf("9-11", "3-4", "1-2", "bogus")))
        val occupied = listOf(listOf(false, true, false), listOf(false, false, false))
        assertEquals(false, ClassroomLogic.isFreeForSlots(occupied, 0, listOf(0, 1)))
        assertEquals(true, ClassroomLogic.isFreeForSlots(occupied, 0, listOf(0, 2)))
        assertEquals(true, ClassroomLogic.isFreeForSlots(occupied, 5, listOf(1)))
        assertEquals("1-2节 + 9-11节", ClassroomLogic.describeChunks(listOf("9-11", "1-2")))
    }

    @Test
    fun aFailWordWithANoteIsAFailAndAPassWordWithOneAPass() {
        assertEquals(GradeLevel.Fail, ScoreParser.parseLevel("不及格（补考）"))
        assertEquals(0.0, ScoreParser.parseScoreOrLevel("未通过(缓考)"))
        assertEquals(false, CourseGrade("c", "n", "t", 1.0, scoreText = "不合格(重修)").passed)
        assertEquals(GradeLevel.Pass, ScoreParser.parseLevel("及格（补考）"))
    }
}
