package com.cyrovio.schedule.compose.study

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assert
import androidx.test.core.app.ApplicationProvider
import com.cyrovio.schedule.compose.AppViewModel
import com.cyrovio.schedule.compose.social.SocialStore
import com.cyrovio.schedule.core.data.social.Gender
import com.cyrovio.schedule.core.data.social.TeamKind
import com.cyrovio.schedule.core.data.social.TeamUpPost
import com.cyrovio.schedule.core.data.study.DiscussionThread
import com.cyrovio.schedule.core.data.study.ExamTracker
import com.cyrovio.schedule.core.data.study.MaterialReadState
import com.cyrovio.schedule.core.data.study.StudyExam
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDateTime
import kotlin.math.abs

/** Each study / social job through StudyRoute, as AppRoot joins it, on input typed into its pages. */
@RunWith(RobolectricTestRunner::class)
class StudyJobsTest {
    @get:Rule
    val rule = createComposeRule()
    private val vm = AppViewModel(ApplicationProvider.getApplicationContext())
    private var now = LocalDateTime.of(2026, 3, 2, 10, 0)

    @Before
    fun reset() {
        StudyStore.clock = { now }
        StudyStore.sessions = emptyList(); StudyStore.goals = emptyList(); StudyStore.materials = emptyList()
        StudyStore.notes = emptyList(); StudyStore.todos = emptyList(); StudyStore.threads = emptyList()
        SocialStore.reviews = emptyList(); SocialStore.teams = emptyList(); SocialStore.requests = emptyList()
    }

    private var route by mutableStateOf("")

    private fun open(id: String) {
        if (route.isEmpty()) rule.setContent { StudyRoute(vm, route) {} }
        route = id
        rule.waitForIdle()
    }

    private fun node(t: String): SemanticsNodeInteraction =
        rule.onAllNodesWithText(t, substring = true, useUnmergedTree = true).onFirst()

    private fun tap(t: String) {
        val target = rule.onAllNodesWithText(t, useUnmergedTree = true).onFirst()
        // The add row above each page does not scroll; the page below it does.
        runCatching { target.performScrollTo() }
        target.performClick()
        rule.waitForIdle()
    }

    /** Types [values] into the page's text fields in order (the add row comes first). */
    private fun type(vararg values: String) = values.forEachIndexed { i, v ->
        if (v.isNotEmpty()) rule.onAllNodes(hasSetTextAction())[i].performTextReplacement(v)
    }

    @Test
    fun focusSessionIsTimedAndAZeroLengthOneCountsNothing() {
        open("focus-timer")
        tap("开始")
        tap("暂停")
        now = now.plusMinutes(25).plusSeconds(20)
        tap("结束并记录")
        node("今日 25 分钟").assertExists()
        assert(StudyStore.sessions.single().completed)
        // A session stopped the moment it starts: recorded, 0 minutes, not completed.
        tap("跳过")
        tap("开始")
        tap("暂停")
        tap("结束并记录")
        assertEquals(listOf(25, 0), StudyStore.sessions.map { it.actualMinutes() })
        assertFalse(StudyStore.sessions[1].completed)
        node("今日 25 分钟").assertExists()
    }

    @Test
    fun goalIsSetAndProgressRecorded() {
        open("goal-tracker")
        tap("添加目标")
        node("目标名称不能为空").assertExists()
        type("背单词", "20")
        tap("添加目标")
        tap("+5")
        tap("+1")
        node("6 / 20").assertExists()
    }

    @Test
    fun materialAndNoteAreAddedAndOpened() {
        open("material-library")
        type("线代讲义", "线性代数")
        tap("添加资料")
        tap("线代讲义")
        assertEquals(MaterialReadState.READING, StudyStore.materials.single().readState)
        node("在读").assertExists()
        open("note-reader")
        type("矩阵笔记", "初等变换不改变矩阵的秩")
        tap("添加笔记")
        node("更新于").assertDoesNotExist()
        tap("矩阵笔记")
        node("更新于").assertExists()
        node("初等变换不改变矩阵的秩").assertExists()
    }

    @Test
    fun aNotesLineBeforeItsFirstHeadingIsKept() {
        open("note-reader")
        type("矩阵笔记", "导言\n# 定义\n矩阵的秩")
        tap("添加笔记")
        assertEquals(listOf("正文" to "导言", "定义" to "矩阵的秩"), StudyStore.notes.single().sections.map { it.heading to it.body })
    }

    @Test
    fun todayListPlansAndChecksOffToDos() {
        open("todo-today")
        type("复习第三章", "0")
        tap("添加待办")
        node("预计分钟要大于 0").assertExists()
        type("", "5")
        tap("添加待办")
        type("做实验报告", "40")
        tap("添加待办")
        node("复习第三章").assertExists()
        node("做实验报告").assertExists()
        // The check box has no text: it is the clickable node left of the title, nearest its line.
        val title = rule.onAllNodesWithText("做实验报告", useUnmergedTree = true).onFirst().performScrollTo().fetchSemanticsNode().boundsInRoot
        val clickables = rule.onAllNodes(hasClickAction(), useUnmergedTree = true)
        val nodes = clickables.fetchSemanticsNodes()
        val box = nodes.filter { it.boundsInRoot.right <= title.left }.minBy { abs(it.boundsInRoot.center.y - title.center.y) }
        clickables[nodes.indexOf(box)].performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals(listOf(false, true), StudyStore.todos.map { it.done })
    }

    @Test
    fun discussionIsPostedRepliedAndSorted() {
        open("discussion-board")
        type("期中考范围", "")
        tap("发起讨论")
        node("内容不能为空").assertExists()
        type("", "考到第几章？")
        tap("发起讨论")
        now = now.plusMinutes(5)
        type("实验分组", "周三下午谁一组")
        tap("发起讨论")
        tap("最新")
        firstCard().assert(hasText("实验分组", substring = true))
        tap("期中考范围")
        rule.onAllNodes(hasSetTextAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performTextInput("第五章")
        tap("发送")
        assertEquals("第五章", StudyStore.threads.first { it.title == "期中考范围" }.posts.last().body)
        tap("回复最多")
        firstCard().assert(hasText("期中考范围", substring = true))
    }

    @Test
    fun aThreadFromYesterdayReadsAsYesterday() {
        StudyStore.threads = listOf(DiscussionThread("d1", "期中考范围", "小林", now.minusDays(1)))
        open("discussion-board")
        node("小林 · 昨天").assertExists()
    }

    private fun firstCard() = rule.onAllNodes(hasText("期中考范围") or hasText("实验分组"), useUnmergedTree = true)[0]

    @Test
    fun courseIsReviewed() {
        open("course-review")
        type("高等数学", "王老师", "545", "太短")
        tap("写评价")
        node("评价至少 10 个字").assertExists()
        type("", "", "", "讲得清楚，作业量适中，推荐选")
        tap("写评价")
        node("高等数学 · 1 条评价").assertExists()
        assertEquals(1, SocialStore.reviews.size)
    }

    @Test
    fun teamUpIsCreatedAndJoined() {
        SocialStore.teams = listOf(
            TeamUpPost("t1", TeamKind.SPORT, "周五羽毛球", "", "u2", "小林", false, Gender.MALE, 2, capacity = 4,
                meetingPoint = "体育馆", destination = "", departAt = now.plusHours(5), createdAt = now),
        )
        open("team-up")
        type("图书馆自习", "1")
        tap("发起组队")
        node("人数需在 2–12 之间").assertExists()
        type("", "3")
        tap("发起组队")
        node("我发起").assertExists()
        tap("加入")
        assert(SocialStore.teams.first { it.id == "t1" }.hasMember("me"))
        node("已加入").assertExists()
    }

    @Test
    fun theHeadersWriteButtonSubmitsTheForm() {
        open("course-review")
        type("线性代数", "李老师", "444", "推导细致，习题课很有帮助")
        // The first 写评价 is the form's own button; the second is the page header's.
        rule.onAllNodesWithText("写评价", useUnmergedTree = true)[1].performClick()
        rule.waitForIdle()
        node("线性代数 · 1 条评价").assertExists()
    }

    private fun exam(id: String, from: Int, to: Int) =
        StudyExam(id, id, startAt = now.withHour(0).plusMinutes(from.toLong()), endAt = now.withHour(0).plusMinutes(to.toLong()))

    @Test
    fun overlappingExamsOnOneDayAreDescribedAsAnOverlap() {
        val tracker = ExamTracker(listOf(exam("高等数学", 9 * 60, 11 * 60), exam("大学物理", 10 * 60 + 30, 12 * 60)), now)
        assertEquals(listOf("考试时间重叠 30 分钟"), tracker.conflicts().map { it.describe() })
    }

    @Test
    fun examsOnOneDayTooCloseTogetherAreDescribedWithTheGap() {
        val tracker = ExamTracker(listOf(exam("高等数学", 9 * 60, 11 * 60), exam("大学物理", 11 * 60 + 30, 13 * 60)), now)
        assertEquals(listOf("同一天的两场考试（间隔不足 60 分钟）"), tracker.conflicts().map { it.describe() })
    }
}
