package com.cyrovio.schedule.compose

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.cyrovio.schedule.stubs.StandIns
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The local backup vault (route local-backup) as the program runs it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BackupVaultJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun stop() = StandIns.stop()

    /** Buttons stay disabled while the vault is busy (the first list load among them). */
    private fun tap(text: String) {
        waitFor(hasText(text) and hasClickAction() and isEnabled(), text)
        compose.onAllNodes(hasText(text) and hasClickAction() and isEnabled())[0].apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }

    /** The vault's list is lazy: scroll it to the node first. */
    private fun reveal(text: String, substring: Boolean = false) = runCatching {
        compose.onAllNodes(hasScrollToIndexAction())[0].performScrollToNode(hasText(text, substring))
    }

    private fun waitForText(text: String) = waitFor(hasText(text, substring = true), text, substring = true)

    private fun waitFor(matcher: SemanticsMatcher, text: String, substring: Boolean = false) {
        repeat(200) {
            reveal(text, substring)
            if (compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()) return
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            compose.waitForIdle()
        }
        println(compose.onAllNodes(androidx.compose.ui.test.isRoot())[0].printToString())
        throw AssertionError("no text $text")
    }

    @Test
    fun snapshotIsListedInspectedAndRestoresTheOldCourses() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        StandIns.start(context)
        val scenario = ActivityScenario.launch<MainActivity>(
            Intent(context, MainActivity::class.java).putExtra("ahut_widget_route", "local-backup"),
        )
        lateinit var vm: AppViewModel
        scenario.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
        compose.waitUntil(20_000) { vm.phase != AppPhase.STARTING }
        tap("先进入应用")
        val prefs = vm.core.prefs
        prefs.putString("campus_courses", """[{"id":"c1","name":"高等数学"},{"id":"c2","name":"大学物理"}]""")
        waitForText("已有 0 份快照")

        tap("立即备份")
        waitForText(".ahutbk")
        waitForText("已有 1 份快照")
        tap("校验")
        waitForText("备份校验")
        waitForText("preferences.json")
        tap("关闭")

        prefs.putString("campus_courses", """[{"id":"c3","name":"体育"}]""")
        tap("恢复")
        tap("覆盖已有数据")
        tap("开始恢复")
        waitForText("已恢复本机快照")
        assertEquals(listOf("高等数学", "大学物理"), vm.core.courseStore.courses().map { it.name })
        scenario.close()
    }
}
