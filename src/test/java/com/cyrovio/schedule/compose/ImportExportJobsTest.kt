package com.cyrovio.schedule.compose

import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.cyrovio.schedule.compose.poster.PosterStudioRoute
import com.cyrovio.schedule.compose.ui.AhutTheme
import com.cyrovio.schedule.core.data.importing.ImportBaseConfig
import com.cyrovio.schedule.core.data.importing.ImportCourse
import com.cyrovio.schedule.core.data.importing.ImportDraft
import com.cyrovio.schedule.core.data.importing.ImportPeriod
import com.cyrovio.schedule.core.data.importing.ImportSource
import com.cyrovio.schedule.core.data.importing.ImportToken
import com.cyrovio.schedule.core.data.importing.TsvTable
import com.cyrovio.schedule.core.domain.poster.PosterComposer
import com.cyrovio.schedule.core.domain.poster.PosterExportOptions
import com.cyrovio.schedule.core.domain.poster.PosterInput
import com.cyrovio.schedule.core.model.Course
import com.cyrovio.schedule.core.model.TimeSlot
import com.cyrovio.schedule.stubs.StandIns
import java.io.File
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Import and export jobs of routes schedule-import and schedule-export, on the app's own view model. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImportExportJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private lateinit var vm: AppViewModel
    private lateinit var term: String
    private val slots = (1..10).map { TimeSlot(it, "%02d:00".format(7 + it), "%02d:45".format(7 + it)) }
    private val mine = listOf(
        Course("c1", "高等数学", "王老师", "教一101", 1, 1, 2, 0, null, (1..16).toList()),
        Course("c2", "大学英语", "李老师", "教二301", 3, 3, 4, 1, null, listOf(1, 3, 5, 7, 9, 11)),
    )

    @Before
    fun setUp() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        StandIns.start(app)
        vm = AppViewModel(app)
        term = vm.core.semesterStore.selectedTerm()
    }

    @After
    fun tearDown() = StandIns.stop()

    private fun seedMine() {
        vm.core.courseStore.saveCourses(mine.map { it.copy(term = term) })
        vm.core.courseStore.saveTimeSlots(slots, term)
        vm.core.semesterStore.setSemesterStart("2024-09-02", term)
        vm.core.semesterStore.setTotalWeeks(18, term)
    }

    private fun stored() = vm.core.courseStore.filterByTerm(vm.core.courseStore.courses(), term)
        .map { listOf(it.name, it.teacher, it.position, it.day, it.startSection, it.endSection, it.weeks) }.toSet()

    private val exporting = mutableStateOf(false)

    /** The two routes' screens; [exporting] switches between them within one composition. */
    private fun screens(export: Boolean) {
        exporting.value = export
        rule.setContent { AhutTheme(darkTheme = false) { if (exporting.value) ExportScheduleScreen(vm) else ImportScheduleScreen(vm) } }
    }

    private fun importScreen(tab: String? = null) {
        screens(export = false)
        tab?.let { rule.onNodeWithText(it).performScrollTo().performClick() }
    }

    private fun field(i: Int = 0): SemanticsNodeInteraction = rule.onAllNodes(hasSetTextAction())[i]

    private fun parse(text: String) {
        field().performTextReplacement(text)
        rule.onNodeWithText("解析").performScrollTo().performClick()
    }

    private fun confirm() {
        rule.onNodeWithText("确认导入").performScrollTo().performClick()
        rule.waitForIdle()
    }

    private fun clip(): String = (rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun importFromTheAcademicSystem() {
        importScreen()
        field(0).performTextInput("2021214001")
        field(1).performTextInput("Jw@2021")
        rule.onNodeWithText("登录并抓取课表").performScrollTo().performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithText("确认导入").fetchSemanticsNodes().isNotEmpty() }
        confirm()
        rule.onNodeWithText("已导入 1 个学期", substring = true).assertExists()
        assertTrue(stored().isNotEmpty())
    }

    @Test
    fun importFromPastedPageSource() {
        importScreen("教务 HTML")
        parse("<table id=\"kbtable\"><tr><td><div class=\"kbcontent\">数据结构<br/><font title=\"老师\">赵老师</font>" +
            "<font title=\"周次(节次)\">1-8(周)[03-04节]</font><font title=\"教室\">实验楼402</font></div></td></tr></table>")
        rule.onNodeWithText("预览：1 门课程").assertExists()
        rule.onAllNodesWithText("没有在源码里找到课表表格", substring = true).assertCountEquals(0)
        confirm()
        assertEquals(setOf(listOf("数据结构", "赵老师", "实验楼402", 1, 3, 4, (1..8).toList())), stored())
    }

    @Test
    fun importFromAiText() {
        importScreen("AI 文本")
        parse("```\nSDCT1\nT=16\nP=1,08:00-08:45;2,08:55-09:40\nC=线性代数|陈老师|教一205|周二|1-2|1-16|-|-|-|-\n```")
        confirm()
        assertEquals(setOf(listOf("线性代数", "陈老师", "教一205", 2, 1, 2, (1..16).toList())), stored())
    }

    @Test
    fun importPastedTables() {
        importScreen("AI 文本")
        parse("数据结构,1,1-2,1-16,教一101,张伟\n高等数学,3,3-4节,1-15周(单),教二202,李娜")
        confirm()
        // A Markdown table whose rows are broken by CR alone.
        parse("| 课程 | 星期 | 节次 | 周次 | 地点 |\r| --- | --- | --- | --- | --- |\r| 线性代数 | 周二 | 5-6节 | 2-16周(双) | 教三303 |\r| 大学物理 | 周四 | 7-8 | 1-8 | 实验楼401 |")
        confirm()
        assertEquals(
            setOf(
                listOf("数据结构", "张伟", "教一101", 1, 1, 2, (1..16).toList()),
                listOf("高等数学", "李娜", "教二202", 3, 3, 4, (1..15 step 2).toList()),
                listOf("线性代数", "", "教三303", 2, 5, 6, (2..16 step 2).toList()),
                listOf("大学物理", "", "实验楼401", 4, 7, 8, (1..8).toList()),
            ),
            stored(),
        )
    }

    @Test
    fun importWeekRangesWrittenWithSpaces() {
        importScreen("AI 文本")
        parse("周一 1-2节 高等数学 @教一101 1 至 16周")
        confirm()
        parse("数据结构,3,3-4,2 - 9,教二202,张伟")
        confirm()
        assertEquals(
            setOf(
                listOf("高等数学", "", "教一101", 1, 1, 2, (1..16).toList()),
                listOf("数据结构", "张伟", "教二202", 3, 3, 4, (2..9).toList()),
            ),
            stored(),
        )
    }

    @Test
    fun importTokenReadsBackTheNoteItWrites() {
        val course = ImportCourse("体育", "孙老师", "操场", 5, 5, 6, listOf(2, 4, 6), note = "带运动鞋")
        val token = ImportToken.build(ImportDraft(ImportSource.LOCAL_TOKEN, listOf(course), listOf(ImportPeriod(5, "14:00", "14:45")), 18))
        val back = ImportToken.parse(token, ImportSource.LOCAL_TOKEN, ImportBaseConfig(), strict = true).courses.single()
        assertEquals(listOf("带运动鞋", null), listOf(back.note, back.totalWeeks))
    }

    @Test
    fun tableHeaderInCapitalisedEnglishMapsItsColumns() {
        val draft = TsvTable.parse("Course\tRoom\tDay\tPeriods\tWeeks\n数据结构\t教一101\t3\t3-4\t1-8", ImportSource.DOCUMENT, ImportBaseConfig(), strict = true)
        assertEquals(
            listOf(listOf("数据结构", "教一101", 3, 3, 4, (1..8).toList())),
            draft.courses.map { listOf(it.name, it.position, it.day, it.startSection, it.endSection, it.weeks) },
        )
    }

    @Test
    fun importFromShareCodeAndItsMistakes() {
        importScreen("SDCT1 口令")
        rule.onNodeWithText("解析").performScrollTo().performClick()
        rule.onNodeWithText("请先粘贴要导入的内容").assertExists()
        parse("SDCT1\nC=只有名字")
        rule.onNodeWithText("第 1 门课程字段不足", substring = true).assertExists()
        parse("SDCT1\nT=18\nP=5,14:00-14:45;6,14:55-15:40\nC=体育|孙老师|操场|5|5-6|2,4,6|-|-|-|-")
        confirm()
        assertEquals(setOf(listOf("体育", "孙老师", "操场", 5, 5, 6, listOf(2, 4, 6))), stored())
    }

    @Test
    fun icsExportImportsBackToTheSameCourses() {
        seedMine()
        screens(export = true)
        rule.onNodeWithText("生成并分享 ICS").performScrollTo().performClick()
        val file = File(rule.activity.cacheDir, "shared_schedules/AHUT课表-$term.ics")
        assertTrue(file.readText().contains("X-AHUT-TERM-START"))
        val before = stored()
        vm.core.courseStore.saveCourses(emptyList())

        exporting.value = false
        rule.onNodeWithText("ICS 文件").performScrollTo().performClick()
        pick(File(rule.activity.cacheDir, "empty.ics").apply { writeText("BEGIN:VCALENDAR\r\nEND:VCALENDAR\r\n") })
        rule.onNodeWithText("ICS 里没有课程事件").assertExists()
        pick(file)
        confirm()
        assertEquals(before, stored())
    }

    @Test
    fun jsonExportImportsBackToTheSameCourses() {
        seedMine()
        screens(export = true)
        rule.onNodeWithText("复制 JSON").performScrollTo().performClick()
        val json = clip()
        val before = stored()
        vm.core.courseStore.saveCourses(emptyList())

        exporting.value = false
        rule.onNodeWithText("JSON").performScrollTo().performClick()
        parse(json)
        confirm()
        assertEquals(before, stored())
    }

    @Test
    fun textAndShareCodeExport() {
        seedMine()
        screens(export = true)
        rule.onNodeWithText("复制文本").performScrollTo().performClick()
        assertTrue(clip().contains("周一 第1-2节 08:00-09:45 高等数学 @教一101 王老师"))
        rule.onNodeWithText("复制分享码").performScrollTo().performClick()
        rule.onNodeWithText("请先生成分享码").assertExists()
        rule.onNodeWithText("生成分享码").performScrollTo().performClick()
        rule.onNodeWithText("复制分享码").performScrollTo().performClick()
        assertEquals(
            "SDCT1\nT=18\nP=" + slots.joinToString(";") { "${it.number},${it.startTime}-${it.endTime}" } +
                "\nC=高等数学|王老师|教一101|1|1-2|1-16|-|-|-|-\nC=大学英语|李老师|教二301|3|3-4|1,3,5,7,9,11|-|-|-|-",
            clip(),
        )
    }

    @Test
    fun posterPngExport() {
        seedMine()
        // What the export screen's 生成精美课表长图 button runs.
        // (Its share step may fail here: FileProvider keeps the first test's cache root for the whole run.)
        SchedulePosterExporter.exportAndShare(rule.activity, "我的课表", term, vm.core.courseStore.courses())
        val png = File(rule.activity.cacheDir, "shared_schedules").listFiles()!!.single { it.name.endsWith("课表-$term.png") }
        assertEquals(1080, png.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }.width)
    }

    @Test
    fun posterStudioTemplateThemeAndPngExport() {
        seedMine()
        // This week is week 1, so the poster shows both courses.
        vm.core.semesterStore.setSemesterStart(LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toString(), term)
        rule.setContent { AhutTheme(darkTheme = false) { PosterStudioRoute(vm, onBack = {}) } }
        val page = rule.onNode(hasScrollToIndexAction())
        page.performScrollToNode(hasText("杂志"))
        rule.onNodeWithText("杂志").performScrollTo().performClick()
        page.performScrollToNode(hasText("午夜"))
        rule.onNodeWithText("午夜").performScrollTo().performClick()
        rule.onNodeWithText("第1周 · 杂志 · 2 门课").assertExists()
        rule.onNodeWithText("导出").performClick()
        rule.onAllNodesWithText("导出海报").onFirst().performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithText("已生成", substring = true).fetchSemanticsNodes().isNotEmpty() }
        val png = File(rule.activity.cacheDir, "shared_schedules").listFiles()!!.single { it.name.endsWith(".png") }
        assertTrue(png.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }.width > 0)
    }

    @Test
    fun posterStudioCountsOnlyOverlappingCoursesAsConflicts() {
        seedMine()
        vm.core.semesterStore.setSemesterStart(LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toString(), term)
        // 线性代数 shares section 2 with 高等数学 on Monday; the Monday afternoon 体育 overlaps nothing.
        val extra = listOf(
            Course("c3", "线性代数", "赵老师", "教三201", 1, 2, 3, 2, null, (1..16).toList()),
            Course("c4", "体育", "孙老师", "操场", 1, 6, 7, 3, null, (1..16).toList()),
        )
        vm.core.courseStore.saveCourses((mine + extra).map { it.copy(term = term) })
        rule.setContent { AhutTheme(darkTheme = false) { PosterStudioRoute(vm, onBack = {}) } }
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("门课程与同天课程时间重叠", substring = true))
        rule.onNodeWithText("2 门课程与同天课程时间重叠，已按泳道并排显示").assertExists()
    }

    @Test
    fun posterExportSheetShowsFileNameAndSize() {
        seedMine()
        rule.setContent { AhutTheme(darkTheme = false) { PosterStudioRoute(vm, onBack = {}) } }
        rule.onNodeWithText("导出").performClick()
        val line = rule.onNodeWithText(".png · ", substring = true).fetchSemanticsNode()
            .config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString()
        assertTrue(line, Regex(".+_\\d{2}_.+_\\d{8}\\.png · \\d+×\\d+ · 约 \\d+\\.\\d MB").matches(line))
    }

    @Test
    fun shareCodeThroughTheBackend() {
        seedMine()
        WorkManagerTestInitHelper.initializeTestWorkManager(rule.activity)
        vm.start()
        rule.waitUntil(10_000) { vm.apiBase.isNotEmpty() }
        val message = mutableStateOf("")
        rule.setContent {
            AhutTheme(darkTheme = false) {
                GlassScreen { backdrop -> Column { FriendScheduleShareCard(vm, backdrop, {}, { message.value = it }); AhutText(message.value) } }
            }
        }
        val before = stored()
        rule.onNodeWithText("生成共享码").performClick()
        rule.waitUntil(10_000) { message.value.startsWith("共享码已生成") }
        val code = Regex("我的共享码：(\\w+)").find(rule.onNodeWithText("我的共享码", substring = true).fetchSemanticsNode()
            .config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString())!!.groupValues[1]

        field(1).performTextInput("ZZZZ")
        rule.onNodeWithText("导入并查看").performClick()
        rule.waitUntil(10_000) { message.value.isNotEmpty() && !message.value.startsWith("共享码") }
        assertEquals("未找到该共享码", message.value)

        field(1).performTextReplacement(code.lowercase())
        rule.onNodeWithText("导入并查看").performClick()
        rule.waitUntil(10_000) { message.value.startsWith("已导入") }
        assertTrue(vm.core.multiSchedule.current()!!.name.endsWith("（$code）"))
        assertEquals(before, stored())
    }

    /** Taps 选择 .ics 文件 and answers the document picker it opens with [file]. */
    private fun pick(file: File) {
        rule.onNodeWithText("选择 .ics 文件").performScrollTo().performClick()
        rule.waitForIdle()
        val shadow = shadowOf(rule.activity)
        val request = generateSequence { shadow.nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_OPEN_DOCUMENT }
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        rule.waitForIdle()
        rule.waitUntil(5_000) {
            rule.onAllNodesWithText("确认导入").fetchSemanticsNodes().isNotEmpty() ||
                rule.onAllNodesWithText("ICS 里没有课程事件").fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun posterExportPlanKeepsTheChosenFileNamePatternId() {
        val options = PosterExportOptions(fileNamePattern = "date_first")
        assertEquals("date_first", PosterComposer.compose(PosterInput(emptyList()), exportOptions = options).export.fileNamePatternId)
    }
}
