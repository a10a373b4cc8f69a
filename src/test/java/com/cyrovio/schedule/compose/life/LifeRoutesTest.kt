package com.cyrovio.schedule.compose.life

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.cyrovio.schedule.compose.AppViewModel
import com.cyrovio.schedule.compose.FitnessTestScreen
import com.cyrovio.schedule.compose.life2.CampusServices
import com.cyrovio.schedule.core.data.ScheduleRepository
import com.cyrovio.schedule.core.data.campus.SignupState
import com.cyrovio.schedule.stubs.CampusSeed
import com.cyrovio.schedule.stubs.StandIns
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The life pages (life-*) through LifeRoute on their data. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class LifeRoutesTest {
    @get:Rule
    val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun stop() = StandIns.stop()

    private fun tap(text: String) = rule.onAllNodesWithText(text, useUnmergedTree = true).onFirst().performClick()
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true, useUnmergedTree = true).onFirst().assertExists()

    @Test
    fun eventSignupOnTheActivityService() {
        CampusSeed.install()
        val vm = AppViewModel(app)
        rule.setContent { LifeRoute(vm, "life-events") {} }
        shows("名额已满")
        tap("立即报名")
        assertEquals(SignupState.SIGNED, CampusServices.activity.signupStateOf("act1"))
        shows("取消报名")
    }

    @Test
    fun fitnessRecordKeptFromTheCalculator() {
        val vm = AppViewModel(app)
        var page by mutableIntStateOf(0)
        rule.setContent { if (page == 0) FitnessTestScreen(vm) else LifeRoute(vm, "life-fitness-records") {} }
        listOf("175", "65", "4300", "7.0", "17.7", "240", "12", "3'42")
            .forEachIndexed { i, value -> rule.onAllNodes(hasSetTextAction())[i].performScrollTo().performTextInput(value) }
        rule.onAllNodesWithText("计算").onFirst().performScrollTo().performClick()
        assertEquals(82, FitnessRecordStore.load(vm.core.prefs).single().score)
        page = 1
        shows("共 1 次记录"); shows("21.2")
    }

    @Test
    fun dormSignHistoryFromTheSignLogs() {
        val vm = AppViewModel(app)
        vm.repo.addSignLog(ScheduleRepository.SignLog("2026-12-01", "21:30", "7号楼", true, null))
        vm.repo.addSignLog(ScheduleRepository.SignLog("2026-12-02", "23:50", "7号楼", false, "不在签到时间"))
        rule.setContent { LifeRoute(vm, "life-dorm-sign-history") {} }
        shows("共 2 条记录"); shows("50%"); shows("缺卡")
    }

    @Test
    fun pointCenterChecksInOnTheBackend() {
        StandIns.start(app)
        val vm = AppViewModel(app)
        rule.setContent { LifeRoute(vm, "life-points") {} }
        rule.waitUntil(10_000) { rule.onAllNodesWithText("签到", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        tap("签到")
        rule.waitUntil(10_000) { rule.onAllNodesWithText("今日已签", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    }
}
