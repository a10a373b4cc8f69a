package com.cyrovio.schedule.compose

import android.content.ClipboardManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.cyrovio.schedule.compose.sync.SyncRoute
import com.cyrovio.schedule.compose.sync.syncOnOpen
import com.cyrovio.schedule.compose.ui.AhutTheme
import com.cyrovio.schedule.core.data.sync.SyncEntityKind
import com.cyrovio.schedule.core.data.sync.SyncRecord
import com.cyrovio.schedule.core.data.sync.TransferCodec
import com.cyrovio.schedule.core.data.sync.TransferPackageFactory
import com.cyrovio.schedule.core.data.sync.TransferScope
import com.cyrovio.schedule.core.model.Course
import com.cyrovio.schedule.stubs.WebDavServer
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The sync pages on core/data/sync: transfer codes, sync now through the WebDAV server, conflicts, devices, migration, history. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SyncJobsTest {
    @get:Rule
    val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val vm = AppViewModel(app)
    private val store = vm.core.courseStore

    private fun click(text: String) {
        rule.onAllNodes(hasText(text) and hasClickAction())[0].performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }

    private fun waitText(text: String) = try {
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        println(rule.onRoot().printToString()); throw e
    }

    private fun tap(text: String, index: Int) {
        rule.onAllNodes(hasText(text) and hasClickAction())[index].performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }

    private fun gone(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()

    private fun course(id: String, name: String, teacher: String, weeks: String) = SyncRecord(id, SyncEntityKind.Course, mapOf(
        "name" to name, "teacher" to teacher, "position" to "A101", "day" to "1", "startSection" to "1", "endSection" to "2",
        "colorIndex" to "0", "remark" to "", "weeks" to weeks, "term" to ""))

    private fun pkg(device: String, name: String, vararg records: SyncRecord) = TransferPackageFactory.create(
        records.toList(), TransferScope.Full, device, name, 6, System.currentTimeMillis(), "p-$device")

    private fun show() = rule.setContent { AhutTheme(darkTheme = false) { SyncRoute(vm) {} } }

    /** Connects to [server], where 平板 (pad-1) has uploaded 线性代数 (c9), keeps 高等数学 (c1) here and shows the page. */
    private fun showWithPadOnServer(server: WebDavServer) {
        vm.core.backup.saveConnection(server.baseUrl, "student", "dav-pass-7", "")
        server.root.resolve("ahut-schedule").apply { mkdirs() }.resolve("sync-pad-1.txp")
            .writeText(TransferCodec.encodePackage(pkg("pad-1", "平板", course("c9", "线性代数", "王老师", "1"))))
        store.saveCourses(listOf(Course("c1", "高等数学", "张老师", "A101", 1, 1, 2, 0)))
        show()
    }

    @Test
    fun transferPageGeneratesACodeAndReportsAMalformedOne() {
        store.saveCourses(listOf(Course("c1", "高等数学", "张老师", "A101", 1, 1, 2, 0, weeks = listOf(1, 2)), Course("c2", "大学物理", "李老师", "B202", 2, 3, 4, 1)))
        show()
        click("设备间传输")
        click("生成传输包")
        waitText("传输包已生成")
        click("复制")
        val code = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(code, code.startsWith("TXP1:"))
        click("分享")
        val chooser = shadowOf(app).nextStartedActivity.getParcelableExtra(android.content.Intent.EXTRA_INTENT, android.content.Intent::class.java)!!
        assertEquals(code, chooser.getStringExtra(android.content.Intent.EXTRA_TEXT))

        val field = rule.onAllNodes(hasSetTextAction())[0]
        field.performTextReplacement("TXP1:@@@")
        click("导入")
        waitText("Base64")
    }

    @Test
    fun importingAValidCodeOpensTheConflictPageAndBringsTheCoursesBack() {
        store.saveCourses(listOf(Course("c1", "高等数学", "张老师", "A101", 1, 1, 2, 0, weeks = listOf(1, 2)), Course("c2", "大学物理", "李老师", "B202", 2, 3, 4, 1)))
        show()
        click("设备间传输")
        click("生成传输包")
        waitText("传输包已生成")
        click("复制")
        val code = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        store.saveCourses(listOf(Course("c1", "线性代数", "王老师", "A101", 1, 1, 2, 0, weeks = listOf(1, 2))))
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement(code)
        click("导入")
        waitText("保留对方")
        click("保留对方")
        click("提交合并")
        rule.waitUntil(5_000) { store.courses().size == 2 }
        assertEquals(listOf("高等数学", "大学物理"), store.courses().map { it.name })
    }

    @Test
    fun syncNowPushesThisDeviceAndMergesAnotherDevicesCoursesFromWebDav() {
        val server = WebDavServer("student", "dav-pass-7").start()
        try {
            vm.core.backup.saveConnection(server.baseUrl, "student", "dav-pass-7", "")
            val other = TransferPackageFactory.create(
                listOf(SyncRecord("c9", SyncEntityKind.Course, mapOf("name" to "线性代数", "day" to "3", "startSection" to "1", "endSection" to "2", "weeks" to "1,2,3"))),
                TransferScope.Full, "pad-1", "平板", 6, System.currentTimeMillis(), "p1", ttlMillis = 0L,
            )
            server.root.resolve("ahut-schedule").apply { mkdirs() }.resolve("sync-pad-1.txp").writeText(TransferCodec.encodePackage(other))
            store.saveCourses(listOf(Course("c1", "高等数学", "张老师", "A101", 1, 1, 2, 0)))
            show()
            click("立即同步")
            rule.waitUntil(15_000) { store.courses().size == 2 }
            assertEquals(setOf("高等数学", "线性代数"), store.courses().map { it.name }.toSet())
            assertEquals(listOf(3), store.courses().filter { it.id == "c9" }.map { it.day })
            val mine = server.root.resolve("ahut-schedule").listFiles()!!.map { it.name }.filter { it != "sync-pad-1.txp" }
            assertEquals(1, mine.size)
            click("设备列表")
            waitText("平板")
        } finally {
            server.stop()
        }
    }

    @Test
    fun autoSyncSwitchedOnSyncsWhenTheAppStarts() {
        val server = WebDavServer("student", "dav-pass-7").start()
        try {
            showWithPadOnServer(server)
            click("自动同步")
            click("仅在 Wi-Fi 下同步")
            WorkManagerTestInitHelper.initializeTestWorkManager(app)
            vm.start()
            // start() runs on the view model's scope: its main-thread work runs as the main looper is idled.
            rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); store.courses().size == 2 }
            assertEquals(setOf("高等数学", "线性代数"), store.courses().map { it.name }.toSet())
        } finally {
            server.stop()
        }
    }

    @Test
    fun fieldChoicesAndAStrategyOnTheConflictPageAreWrittenToTheCourses() {
        store.saveCourses(listOf(Course("c1", "高等数学", "张老师", "A101", 1, 1, 2, 0, weeks = listOf(1, 2))))
        val code = TransferCodec.toTransferCode(pkg("pad-1", "平板", course("c1", "高数（下）", "王老师", "3,4")))
        show()
        click("设备间传输")
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement(code)
        click("导入")
        waitText("提交合并")
        // Fields in order name, teacher, weeks: keep this device's name, both teachers, the other device's weeks.
        tap("保留本机", 0); tap("两者都保留", 1); tap("保留对方", 2)
        click("提交合并")
        rule.waitUntil(5_000) { store.courses().single().teacher == "张老师 / 王老师" }
        assertEquals("高等数学" to listOf(3, 4), store.courses().single().let { it.name to it.weeks })

        click("设备间传输")
        click("导入")
        waitText("提交合并")
        click(com.cyrovio.schedule.core.data.sync.MergeStrategy.RemoteWins.label)
        waitText("没有需要处理的冲突")
        assertEquals("高数（下）" to "王老师", store.courses().single().let { it.name to it.teacher })
    }

    @Test
    fun aCourseDeletedOnTheOtherDeviceIsRemovedWhenTheMergeIsSubmitted() {
        store.saveCourses(listOf(Course("c1", "高等数学", "张老师", "A101", 1, 1, 2, 0, weeks = listOf(1, 2))))
        val deleted = course("c1", "高等数学", "张老师", "1,2").copy(deleted = true, updatedAt = 1)
        val code = TransferCodec.toTransferCode(pkg("pad-1", "平板", deleted))
        show()
        click("设备间传输")
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement(code)
        click("导入")
        waitText("提交合并")
        click("提交合并")
        rule.waitUntil(5_000) { store.courses().isEmpty() }
    }

    @Test
    fun devicesCanBeIgnoredTrustedAndRemovedAndAnIgnoredOneIsNotMerged() {
        val server = WebDavServer("student", "dav-pass-7").start()
        try {
            showWithPadOnServer(server)
            click("立即同步")
            rule.waitUntil(15_000) { store.courses().size == 2 }
            click("设备列表")
            waitText("待确认")
            click("忽略")
            click("刷新设备列表")
            waitText("已屏蔽")

            // The other devices upload through the server (rclone caches its folder listing).
            val dav = vm.core.backup.createClient(vm.core.apiClient)
            runBlocking {
                dav.put("sync-pad-1.txp", TransferCodec.encodePackage(pkg("pad-1", "平板", course("c9", "线性代数", "王老师", "1"), course("c7", "概率论", "赵老师", "2"))))
                dav.put("sync-phone-1.txp", TransferCodec.encodePackage(pkg("phone-1", "手机", course("c8", "大学英语", "钱老师", "3"))))
            }
            click("立即同步")
            rule.waitUntil(15_000) { store.courses().size == 3 }
            assertEquals(setOf("c1", "c9", "c8"), store.courses().map { it.id }.toSet())

            click("信任这台设备")
            waitText("已信任")
            click("移除")
            click("刷新设备列表")
            assertTrue(gone("平板") && gone("已屏蔽"))
            waitText("手机")
        } finally {
            server.stop()
        }
    }

    @Test
    fun anIgnoredDeviceStaysBlockedWhenTheAppIsOpenedAgain() {
        val server = WebDavServer("student", "dav-pass-7").start()
        try {
            showWithPadOnServer(server)
            click("自动同步")
            click("仅在 Wi-Fi 下同步")
            click("立即同步")
            rule.waitUntil(15_000) { store.courses().size == 2 }
            click("设备列表")
            waitText("待确认")
            click("忽略")
            waitText("已屏蔽")
            runBlocking {
                vm.core.backup.createClient(vm.core.apiClient)
                    .put("sync-pad-1.txp", TransferCodec.encodePackage(pkg("pad-1", "平板", course("c9", "线性代数", "王老师", "1"), course("c7", "概率论", "赵老师", "2"))))
                // The app opens again: a new view model, whose auto sync runs at start.
                val reopened = AppViewModel(app)
                syncOnOpen(reopened)
                assertEquals(setOf("c1", "c9"), reopened.core.courseStore.courses().map { it.id }.toSet())
            }
        } finally {
            server.stop()
        }
    }

    @Test
    fun migrationRunsOnceDataLossIsAcknowledgedAndRollsBack() {
        store.saveCourses(listOf(Course("c1", "高等数学", "张老师", "A101", 1, 1, 2, 0), Course("c2", "大学物理", "李老师", "B202", 2, 3, 4, 1)))
        val before = store.courses()
        show()
        click("数据迁移")
        click("试运行")
        waitText("会（需要确认）")
        rule.onAllNodes(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text))[1].performScrollTo()
            .performSemanticsAction(SemanticsActions.OnClick)
        click("执行迁移")
        waitText("已从 v1 迁移到 v6（5 步）")
        click("回滚到迁移前")
        waitText("已回退到迁移前（2 行）")
        assertTrue(gone("回滚到迁移前"))
        assertEquals(before, store.courses())
    }

    @Test
    fun aFailedSyncIsRetriedFromHistoryAndTheHistoryCleared() {
        show()
        click("立即同步")
        waitText("同步失败")
        click("同步历史")
        waitText("重试")
        val server = WebDavServer("student", "dav-pass-7").start()
        try {
            vm.core.backup.saveConnection(server.baseUrl, "student", "dav-pass-7", "")
            click("重试")
            rule.waitUntil(15_000) { server.root.resolve("ahut-schedule").listFiles().orEmpty().any { it.name.startsWith("sync-") } }
            rule.waitUntil(5_000) { rule.onAllNodesWithText("成功").fetchSemanticsNodes().size == 2 }
            click("清空历史")
            waitText("还没有同步记录")
            rule.onAllNodes(hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
            waitText("同步历史")
            assertTrue(gone("条"))
        } finally {
            server.stop()
        }
    }
}
