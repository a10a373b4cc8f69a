package com.cyrovio.schedule.compose.adaptive

import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The adaptive demo scaffold (opened from the debug page) at a phone's, a foldable's and a tablet's window width. */
@RunWith(RobolectricTestRunner::class)
class AdaptiveJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private fun text(t: String) = rule.onAllNodesWithText(t, substring = true, useUnmergedTree = true).onFirst()
    private fun exact(t: String) = rule.onAllNodesWithText(t, useUnmergedTree = true).onFirst()
    private fun count(t: String) = rule.onAllNodesWithText(t, substring = true, useUnmergedTree = true).fetchSemanticsNodes().size

    private fun start() {
        rule.setContent { AdaptiveDemoScreen {} }
        rule.waitForIdle()
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun phoneShowsOnePaneWithABottomBarAndOpensTheDetailInPlaceOfTheList() {
        start()
        text("单栏 · 底部栏").assertExists()
        text("高等数学").performClick()
        text("随堂测验").assertExists()
        assertEquals(0, count("本周课程"))
    }

    @Test
    @Config(qualifiers = "w673dp-h841dp")
    fun unfoldedFoldableShowsListAndDetailSideBySideWithARail() {
        start()
        text("双栏 · 导航栏").assertExists()
        text("选择一门课程").assertExists()
        text("数据结构").performClick()
        text("实验课在机房 C401").assertExists()
        text("本周课程").assertExists()
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp")
    fun tabletShowsAnExtendedRailWhoseDestinationsSwitchThePage() {
        start()
        text("双栏 · 展开式导航栏").assertExists()
        exact("目录").performClick()
        text("分组标题 18sp").assertExists()
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun orientationSettingsApplyToTheActivity() {
        start()
        exact("窗格").performClick()
        rule.waitForIdle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, rule.activity.requestedOrientation)
        exact("竖屏").performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, rule.activity.requestedOrientation)
        exact("跟随系统").performScrollTo().performClick()
        text("自动旋转").performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, rule.activity.requestedOrientation)
        text("系统旋转锁已关闭").assertExists()
    }
}
