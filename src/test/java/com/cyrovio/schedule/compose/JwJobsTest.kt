package com.cyrovio.schedule.compose

import android.app.AlarmManager
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.cyrovio.schedule.core.data.DailyRefreshReceiver
import com.cyrovio.schedule.core.data.DailyRefreshScheduler
import com.cyrovio.schedule.stubs.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Each academic-system job through the app's own screens and starts, against the JwServer stand-in (stubs/servers). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JwJobsTest {
    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private lateinit var vm: AppViewModel

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        StandIns.start(app)
        vm = AppViewModel(app)
    }

    @After
    fun tearDown() = StandIns.stop()

    private fun bind() = runBlocking {
        assertTrue(vm.core.jwApi.login("2021214001", "Jw@2021", "Cas@2021").success)
        vm.core.jwApi.saveAccount("2021214001", "Jw@2021", true, "Cas@2021")
    }

    private fun show(content: @Composable () -> Unit) = compose.setContent { content() }

    private fun await(text: String, substring: Boolean = false) = try {
        // Lists are lazy: an item below the fold is composed only once scrolled to.
        compose.waitUntil(15_000) {
            compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() ||
                runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring)) }.isSuccess
        }
    } catch (e: androidx.compose.ui.test.ComposeTimeoutException) {
        throw AssertionError("「$text」 not shown:\n" + compose.onAllNodes(isRoot()).fetchSemanticsNodes().indices
            .joinToString("\n") { compose.onAllNodes(isRoot())[it].printToString() })
    }

    private fun tap(text: String): SemanticsNodeInteraction =
        compose.onAllNodes(hasText(text) and hasClickAction()).onLast().also { runCatching { it.performScrollTo() }; it.performClick() }

    private fun type(index: Int, value: String) =
        compose.onAllNodes(hasSetTextAction())[index].performTextReplacement(value)

    @Test
    fun accountGateRefusesWrongPasswordAndBindsRightOne() {
        show { AccountGateScreen(vm) }
        tap("登录")
        await("请输入学号")
        type(0, "2021214001"); type(1, "wrong")
        tap("登录")
        await("用户名或密码错误")
        assertNull(vm.core.jwApi.loadAccount())
        type(1, "Jw@2021")
        tap("登录")
        compose.waitUntil(15_000) { vm.loggedIn }
        assertEquals("2021214001", vm.core.jwApi.loadAccount()?.account)
    }

    @Test
    fun gradeTabListsTermsAndOpensDetails() {
        bind()
        show { GradesScreen(vm) }
        await(StandIns.jw!!.termId(-1))
        await("线性代数")
        tap("数据结构")
        await("平时 95（占 30%）")
        await("总评 92")
    }

    @Test
    fun examTabMergesExamsAndMakeups() {
        bind()
        show { GradesScreen(vm) }
        tap("考试查询")
        await("概率论与数理统计")
        await("线性代数")
        await("座位 12", substring = true)
    }

    @Test
    fun teacherScheduleRefusesEmptyFieldThenQueries() {
        bind()
        show { TeacherScheduleScreen(vm) }
        tap("查询课表")
        await("请输入教师")
        type(0, "周")
        compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction() and hasText("周建国")).fetchSemanticsNodes().isNotEmpty() }
        tap("查询课表")
        await("共 3 门课程")
        await("编译原理")
    }

    @Test
    fun classroomScheduleFromCandidates() {
        bind()
        show { ClassroomScheduleScreen(vm) }
        type(0, "教一10")
        await("教一102")
        tap("教一102")
        tap("查询课表")
        await("共 1 门课程")
        await("编译原理")
    }

    @Test
    fun courseSchedule() {
        bind()
        show { CourseScheduleScreen(vm) }
        type(0, "网络")
        compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction() and hasText("计算机网络")).fetchSemanticsNodes().isNotEmpty() }
        tap("查询课表")
        await("共 1 门课程")
        await("陈静", substring = true)
    }

    @Test
    fun emptyClassroomsForADayAndPeriods() {
        bind()
        show { EmptyClassroomScreen(vm) }
        await("佳山校区")
        tap("查询空教室")
        await("请选择校区和教学楼")
        tap("选择教学楼"); tap("教一")
        // The weekday and week fields open on today's values.
        tap(listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")[java.time.LocalDate.now().dayOfWeek.value - 1]); tap("周三")
        tap("第${vm.repo.semesterStore.let { (it.effectiveCurrentWeekNumber(it.selectedTerm()) ?: 1).coerceAtLeast(1) }}周"); tap("第3周")
        tap("查询空教室")
        await("空闲教室 2 间")
        await("教一101"); await("教一102")
        assertTrue(compose.onAllNodesWithText("教一205").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun labScheduleLoadsTheFirstTerm() {
        bind()
        show { LabScheduleScreen(vm) }
        await("实验楼402", substring = true)
        await("操作系统实验", substring = true)
    }

    @Test
    fun adminClassSchedule() {
        bind()
        show { AdminClassScheduleScreen(vm) }
        await("班级关键字")
        type(0, "计科")
        tap("查询课表")
        await("概率论与数理统计", substring = true)
    }

    @Test
    fun trainingPlan() {
        bind()
        show { TrainingPlanScreen(vm) }
        await("计算机科学与技术专业 2021 级培养方案")
        await("机器学习", substring = true)
    }

    @Test
    fun teachingProgress() {
        bind()
        show { TeachingProgressScreen(vm) }
        await(StandIns.jw!!.termId(0), substring = true)
        await("考试", substring = true)
    }

    @Test
    fun textbookOrders() {
        bind()
        show { TextbookOrdersScreen(vm) }
        await("操作系统概念（第10版）", substring = true)
        await("计算机网络（第8版）", substring = true)
    }

    @Test
    fun scheduleChanges() {
        bind()
        show { ScheduleChangesScreen(vm) }
        await("星期六 第1-2节", substring = true)
    }

    @Test
    fun announcementsAndOneDetail() {
        bind()
        show { JwAnnouncementsScreen(vm) }
        await("教材发放工作安排")
        tap("关于本学期期末考试安排的通知")
        await("本学期期末考试定于第17-18周进行", substring = true)
    }

    @Test
    fun dailyRefreshReceiverSyncsTimetableAndExams() {
        bind()
        app.sendBroadcast(Intent(app, DailyRefreshReceiver::class.java).setAction(DailyRefreshScheduler.ACTION_REFRESH))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        compose.waitUntil(20_000) { vm.repo.courseStore.exams().isNotEmpty() }
        assertTrue(vm.repo.courseStore.courses().any { it.name == "编译原理" || it.name == "操作系统" })
        assertTrue(vm.repo.courseStore.exams().any { it.courseName == "线性代数" })
        // The receiver set the next refresh alarm.
        assertTrue(shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.isNotEmpty())
    }

    @Test
    fun dailyRefreshWorkerSyncsTimetable() = runBlocking {
        bind()
        val result = TestListenableWorkerBuilder<DailyRefreshWorker>(app).build().doWork()
        assertEquals(ListenableWorker.Result.success(), result)
        assertTrue(vm.repo.courseStore.courses().any { it.name == "操作系统" })
    }
}
