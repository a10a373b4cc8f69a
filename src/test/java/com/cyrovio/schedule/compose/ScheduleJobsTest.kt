package com.cyrovio.schedule.compose

import android.app.Application
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.cyrovio.schedule.compose.home.TodayScreen
import com.cyrovio.schedule.compose.home.WeekScreen
import com.cyrovio.schedule.compose.school.SchoolPickerRoute
import com.cyrovio.schedule.compose.school.SchoolProfileRoute
import com.cyrovio.schedule.compose.school.applySchoolProfile
import com.cyrovio.schedule.compose.school.newCustomProfile
import com.cyrovio.schedule.compose.school.syncSchoolProfileSeason
import com.cyrovio.schedule.core.data.school.SchoolCatalog
import com.cyrovio.schedule.core.data.HolidayStore
import com.cyrovio.schedule.core.data.school.SchoolProfileJson
import com.cyrovio.schedule.core.data.school.SchoolProfileStore
import com.cyrovio.schedule.core.model.Course
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** One short test per schedule job, through the screens and stores as the app wires them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScheduleJobsTest {
    @get:Rule val rule = createComposeRule()
    private lateinit var vm: AppViewModel
    private val monday = LocalDate.of(2026, 3, 9) // week 2 of a term starting 2026-03-02

    private fun course(id: String, name: String, day: Int, s: Int, e: Int, weeks: List<Int>) =
        Course(id, name, "王老师", "博学楼A101", day, s, e, 0, weeks = weeks, term = "2025-2026-2")

    @Before
    fun setUp() {
        vm = AppViewModel(ApplicationProvider.getApplicationContext<Application>())
        val sem = vm.repo.semesterStore
        sem.setSelectedTerm("2025-2026-2")
        sem.setSemesterStart("2026-03-02", "2025-2026-2")
        sem.setTotalWeeks(18, "2025-2026-2")
        vm.repo.courseStore.saveCourses(listOf(
            course("c1", "高等数学", 1, 1, 2, (1..18).toList()),
            course("c2", "大学物理", 5, 3, 4, (1..18).toList()),
            course("c3", "形势与政策", 2, 5, 6, listOf(2)),
        ))
    }

    @Test
    fun todayShowsTheDaysCoursesWithHolidaysAndMakeUpDays() {
        rule.setContent { TodayScreen(vm, monday) }
        rule.onNodeWithText("高等数学").assertExists()
        vm.repo.holidayStore.upsert(HolidayStore.HolidayEntry("2026-03-09", "校运动会", HolidayStore.Type.NO_CLASS))
        vm.repo.holidayStore.upsert(HolidayStore.HolidayEntry("2026-03-14", "补课", HolidayStore.Type.MAKEUP_CLASS, "2026-03-13"))
        vm.bumpData()
        rule.onNodeWithText("校运动会，没有课").assertExists()
        rule.onAllNodesWithText("高等数学").assertCountEquals(0)
        rule.onNodeWithText("14").performClick() // Saturday make-up day teaches Friday's courses
        rule.onNodeWithText("大学物理").assertExists()
    }

    @Test
    fun weekGridShowsTheWeeksCoursesAndMovesBetweenWeeks() {
        rule.setContent { WeekScreen(vm, monday) }
        rule.onNodeWithText("第 2 周").assertExists()
        rule.onNodeWithText("形势与政策").assertExists()
        rule.onNodeWithText("下周 ›").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("第 3 周").assertExists()
        rule.onAllNodesWithText("形势与政策").assertCountEquals(0)
        rule.onNodeWithText("高等数学").assertExists()
    }

    @Test
    fun addEditAndDeleteACourseWithItsChecks() {
        rule.setContent { CourseManageScreen(vm) }
        rule.onNodeWithText("添加课程").performClick()
        rule.onNodeWithText("保存").performScrollTo().performClick()
        rule.onNodeWithText("课程名称不能为空").assertExists()
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("线性代数")
        rule.onNodeWithText("三").performClick()
        fields[3].performTextClearance(); fields[3].performTextInput("5")
        fields[4].performTextClearance(); fields[4].performTextInput("6")
        fields[5].performTextClearance(); fields[5].performTextInput("10")
        fields[6].performTextClearance(); fields[6].performTextInput("2")
        rule.onNodeWithText("保存").performScrollTo().performClick()
        rule.onNodeWithText("起始周不能晚于结束周").assertExists()
        fields[6].performTextClearance(); fields[6].performTextInput("16")
        rule.onNodeWithText("保存").performScrollTo().performClick()
        rule.onNodeWithText("已添加课程").assertExists()
        val added = vm.repo.courseStore.courses().single { it.name == "线性代数" }
        assertEquals(listOf(3, 5, 6), listOf(added.day, added.startSection, added.endSection))
        assertEquals((10..16).toList(), added.weeks)
        // Edit it: the third card (sorted by weekday) gets another room and ends a section later.
        rule.onAllNodesWithText("编辑")[2].performScrollTo().performClick()
        rule.onNodeWithText("编辑课程").assertExists()
        val edit = rule.onAllNodes(hasSetTextAction())
        edit[2].performTextClearance(); edit[2].performTextInput("博学楼B202")
        edit[4].performTextClearance(); edit[4].performTextInput("7")
        rule.onNodeWithText("保存").performScrollTo().performClick()
        rule.onNodeWithText("已保存修改").assertExists()
        val edited = vm.repo.courseStore.courses().single { it.name == "线性代数" }
        assertEquals(listOf(added.id, "博学楼B202", 7), listOf(edited.id, edited.position, edited.endSection))
        rule.onAllNodesWithText("删除")[0].performScrollTo().performClick()
        rule.onNodeWithText("已删除课程「高等数学」").assertExists()
    }

    @Test
    fun courseSearchFindsACourseByPartOfItsName() {
        rule.setContent { CourseSearchScreen(vm) }
        rule.onNode(hasSetTextAction()).performTextInput("物理")
        rule.onNodeWithText("大学物理").assertExists()
        rule.onNodeWithText("找到 1 门").assertExists()
    }

    @Test
    fun aRepeatingEventShowsOnEachOccurrence() {
        rule.setContent { CustomEventsScreen(vm) }
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("组会")
        rule.onAllNodesWithText("添加日程")[1].performScrollTo().performClick()
        rule.onNodeWithText("已保存").assertExists()
        // A weekly series from 2026-03-09 to 2026-03-23, both dates set on the wheels of the date picker.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("社团训练")
        pickDate(LocalDate.now().toString(), 2026, 3, 9)
        rule.onNodeWithText("每周同一天").performClick()
        pickDate(LocalDate.now().toString(), 2026, 3, 23) // the end field, now first to show today
        rule.onNodeWithText("共 3 次，最后一次在 2026-03-23").assertExists()
        rule.onAllNodesWithText("添加日程")[1].performScrollTo().performClick()
        assertEquals(listOf("2026-03-09", "2026-03-16", "2026-03-23"),
            vm.repo.courseStore.customEvents().filter { it.title == "社团训练" }.map { it.date })
    }

    @Test
    fun eventsOfOneDayAreListedByStartTime() {
        val day = LocalDate.now().toString()
        vm.repo.courseStore.addCustomEventSeries("晚课", "活动", "10:00", null, null, null, listOf(day))
        vm.repo.courseStore.addCustomEventSeries("早读", "活动", "8:00", null, null, null, listOf(day))
        rule.setContent { CustomEventsScreen(vm) }
        val top = { t: String -> rule.onNodeWithText(t, useUnmergedTree = true).fetchSemanticsNode().positionInRoot.y }
        assertEquals(listOf("早读", "晚课"), listOf("晚课", "早读").sortedBy(top))
    }

    /** Opens the first date field showing [shown] and scrolls the picker's year, month and day wheels. */
    private fun pickDate(shown: String, year: Int, month: Int, day: Int) {
        rule.onAllNodesWithText(shown).onFirst().performScrollTo().performClick()
        val wheels = rule.onAllNodes(hasScrollToIndexAction())
        val n = wheels.fetchSemanticsNodes().size
        wheels[n - 3].performScrollToIndex(year - (LocalDate.now().year - 20))
        wheels[n - 2].performScrollToIndex(month - 1)
        wheels[n - 1].performScrollToIndex(day - 1)
        rule.onNodeWithText("确定").performClick()
        rule.waitForIdle()
    }

    @Test
    fun timeSlotsAndTermStartChangeTheGrid() {
        rule.setContent { TimeslotsScreen(vm) }
        val first = rule.onAllNodes(hasSetTextAction())[0]
        first.performTextClearance(); first.performTextInput("07:40")
        rule.onNodeWithText("保存").performScrollTo().performClick()
        assertEquals("07:40", vm.repo.timeSlots().first().startTime)
        vm.repo.semesterStore.setSemesterStart("2026-03-09", "2025-2026-2")
        assertEquals(1, vm.repo.currentWeek(monday))
    }

    @Test
    fun anotherTermsStartIsNotTakenAsTheCurrentTerms() {
        val sem = vm.repo.semesterStore
        val now = sem.termFromDate(LocalDate.now())
        sem.clearSemesterStartForTerm(now)
        sem.setSemesterStart("2020-09-07", "2020-2021-1")
        assertNull(sem.semesterStart(now))
    }

    @Test
    fun aSecondTimetableIsCreatedAndSwitchedTo() {
        rule.setContent { MultiScheduleScreen(vm) }
        rule.onAllNodes(hasSetTextAction())[2].performTextInput("辅修课表") // after the share card's two fields
        rule.onNodeWithText("新建空课表").performScrollTo().performClick()
        rule.onNodeWithText("已新建「辅修课表」（空课表）").assertExists()
        rule.onAllNodesWithText("切换")[0].performScrollTo().performClick()
        rule.onNodeWithText("已切换到「辅修课表」").assertExists()
        assertEquals(0, vm.repo.courseStore.courses().size)
    }

    @Test
    fun pickingASchoolTemplateSetsItsTimeSlots() {
        rule.setContent { SchoolPickerRoute(vm) {} }
        rule.onNodeWithText("通用 12 节").performClick()
        assertEquals(12, vm.repo.timeSlots().size)
        assertEquals("generic-12", vm.core.schoolStore.selectedProfileId())
    }

    @Test
    fun seasonSyncKeepsOwnTimeSlotsWhenNoTemplateWasApplied() {
        val own = vm.repo.timeSlots().take(8)
        vm.repo.courseStore.saveTimeSlots(own)
        applySchoolProfile(vm, SchoolCatalog.merge(emptyList()).first { it.id == "generic-12" }, applyTimeTemplate = false, applySettings = false)
        vm.syncSchoolProfileSeason()
        assertEquals(own, vm.repo.timeSlots())
    }

    @Test
    fun aBlankSchoolNameIsNotSavedFromTheHeader() {
        val mine = newCustomProfile()
        vm.core.schoolStore.saveCustomProfile(mine)
        vm.openSchoolProfile(mine)
        rule.setContent { SchoolProfileRoute(vm) {} }
        rule.onAllNodes(hasSetTextAction())[0].performTextClearance()
        rule.onNodeWithText("学校名称不能为空").assertExists()
        rule.onNodeWithText("保存").performClick()
        assertEquals(listOf("我的学校"), vm.core.schoolStore.customProfiles().map { it.name })
    }

    @Test
    fun importingASchoolPackKeepsAnUnreadableStoredPack() {
        vm.core.prefs.putString(SchoolProfileStore.KEY_CUSTOM, "{\"type\":")
        vm.core.schoolStore.importPack(SchoolProfileJson.encode(newCustomProfile()))
        assertEquals("{\"type\":", vm.core.prefs.getString(SchoolProfileStore.KEY_CUSTOM))
    }
}

