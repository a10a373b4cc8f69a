package com.cyrovio.schedule.compose

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.cyrovio.schedule.compose.ui.AhutTheme
import com.cyrovio.schedule.core.storage.AppPreferences
import com.cyrovio.schedule.stubs.WebDavServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The WebDAV backup jobs against a real WebDAV server (rclone) on loopback. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WebDavBackupJobsTest {
    @get:Rule
    val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val server = WebDavServer("student", "dav-pass-7").start()
    private val backupFile get() = server.root.resolve("ahut-schedule/ahut-schedule-backup.json")

    @After
    fun tearDown() = server.stop()

    private fun clickAndWait(button: String, expect: String) {
        rule.onNodeWithText(button).performScrollTo().performClick()
        try {
            rule.waitUntil(15_000) { rule.onAllNodesWithText(expect, substring = true).fetchSemanticsNodes().isNotEmpty() }
        } catch (e: Throwable) {
            println(rule.onRoot().printToString()); throw e
        }
    }

    @Test
    fun screenTestsConnectionUploadsListsAndRestores() {
        val vm = AppViewModel(app)
        val prefs = vm.core.prefs
        prefs.putString("campus_courses", """[{"name":"高等数学"},{"name":"大学物理"}]""")
        vm.core.backup.saveConnection(server.baseUrl, "student", "", "")
        rule.setContent {
            AhutTheme(darkTheme = false) {
                CompositionLocalProvider(LocalGlassSpec provides GlassSpec(highlightAlpha = 0f)) { WebDavBackupScreen(vm) }
            }
        }
        val password = rule.onAllNodes(hasSetTextAction())[3]
        password.performTextReplacement("wrong")
        clickAndWait("测试连接", "认证失败")
        password.performTextReplacement("dav-pass-7")
        clickAndWait("上传备份", "已上传备份")
        clickAndWait("测试连接", "连接成功")
        assertTrue(backupFile.readText().contains("高等数学"))
        clickAndWait("刷新远端列表", "ahut-schedule-backup.json")

        prefs.putString("campus_courses", """[{"name":"体育"}]""")
        clickAndWait("恢复前预览", "课程（1）")
        clickAndWait("确认恢复", "已从远端恢复")
        assertTrue(prefs.getString("campus_courses")!!.contains("高等数学"))
        clickAndWait("删除", "已删除 ahut-schedule-backup.json")
        assertTrue(!backupFile.exists())
    }

    @Test
    fun workManagerRunsTheWorkerAndItUploadsABackup() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        val prefs = AppPreferences(app)
        prefs.putString("campus_courses", """[{"name":"线性代数"}]""")
        com.cyrovio.schedule.core.data.ScheduleBackup(prefs).saveConnection(server.baseUrl, "student", "dav-pass-7", "")
        WebdavBackupScheduler.apply(app, true, 24)
        val id = WorkManager.getInstance(app).getWorkInfosForUniqueWork(WebdavBackupScheduler.UNIQUE_NAME).get().single().id
        WorkManagerTestInitHelper.getTestDriver(app)!!.apply { setAllConstraintsMet(id); setPeriodDelayMet(id) }
        rule.waitUntil(15_000) { WebdavBackupScheduler.lastRunText(prefs).contains("已上传备份") }
        assertTrue(backupFile.readText().contains("线性代数"))
    }
}
