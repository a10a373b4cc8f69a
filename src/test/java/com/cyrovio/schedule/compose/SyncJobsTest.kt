package com.cyrovio.schedule.compose

import android.content.ClipboardManager
import androidx.compose.ui.semantics.SemanticsActions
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
import com.cyrovio.schedule.compose.sync.SyncRoute
import com.cyrovio.schedule.compose.ui.AhutTheme
import com.cyrovio.schedule.core.data.sync.SyncEntityKind
import com.cyrovio.schedule.core.data.sync.SyncRecord
import com.cyrovio.schedule.core.data.sync.TransferCodec
import com.cyrovio.schedule.core.data.sync.TransferPackageFactory
import com.cyrovio.schedule.core.data.sync.TransferScope
import com.cyrovio.schedule.core.model.Course
import com.cyrovio.schedule.stubs.WebDavServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The sync pages on core/data/sync: the transfer code page, and sync now through the WebDAV server. */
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

    private fun show() = rule.setContent { AhutTheme(darkTheme = false) { SyncRoute(vm) {} } }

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
}
