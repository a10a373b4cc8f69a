package com.cyrovio.schedule.compose

import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.cyrovio.schedule.compose.nav.AppRoute
import com.cyrovio.schedule.compose.nav.RouteCatalog
import com.cyrovio.schedule.stubs.StandIns
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** The shell as the program starts it: MainActivity, AppRoot's phases, the dock, the hubs and the overlay stack. */
@RunWith(RobolectricTestRunner::class)
class ShellJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun stop() = StandIns.stop()

    private fun launch(route: String? = null): Pair<ActivityScenario<MainActivity>, AppViewModel> {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        StandIns.start(context)
        // The view-model factory keeps the first test's Application in a static; a later launch would build its AppViewModel on that one's settings.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        val intent = Intent(context, MainActivity::class.java)
        route?.let { intent.putExtra("ahut_widget_route", it) }
        val scenario = ActivityScenario.launch<MainActivity>(intent)
        lateinit var vm: AppViewModel
        scenario.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
        compose.waitUntil(20_000) { vm.phase != AppPhase.STARTING }
        return scenario to vm
    }

    private fun tap(text: String) {
        compose.onAllNodes(hasText(text) and hasClickAction())[0].apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }

    @Test
    fun routeCatalogAuditFindsNoProblemAndUnknownIdsStayUnknown() {
        assertEquals(emptyList<String>(), RouteCatalog.audit())
        assertEquals(listOf(AppRoute.About, AppRoute.Unknown("no-such")), AppRoute.routesFromIds(listOf("about", "no-such")))
    }

    @Test
    fun guestEntersThenDockSwitchesTabsAndHubOpensRouteThatBackCloses() {
        val (scenario, vm) = launch()
        assertEquals(AppPhase.LOGIN, vm.phase)
        tap("先进入应用")
        assertEquals(AppPhase.READY, vm.phase)
        tap("周课表")
        assertEquals("week", vm.tab)
        tap("更多")
        assertEquals("more", vm.tab)
        tap(RouteCatalog.titleOf(AppRoute.CampusInfo))
        assertEquals("campus-info", vm.overlay)
        scenario.onActivity { (it as ComponentActivity).onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
        assertNull(vm.overlay)
        assertEquals("more", vm.tab)
        scenario.close()
    }

    @Test
    fun widgetExtraOpensItsRouteAfterLoginAndAnUnknownIdShowsThePlaceholder() {
        val (scenario, vm) = launch("about")
        assertEquals(AppPhase.LOGIN, vm.phase)
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("229074001")
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("jw-pass-1")
        tap("登录")
        // The main thread's clock is moved along while waiting, so delays the login posts there run.
        repeat(300) {
            if (vm.phase != AppPhase.READY) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(100)
                compose.waitForIdle()
            }
        }
        assertEquals(vm.loginMessage, AppPhase.READY, vm.phase)
        compose.waitForIdle()
        assertEquals("about", vm.overlay)
        scenario.onActivity { vm.requestOpenRoute("no-such-page") }
        compose.waitForIdle()
        assertEquals("no-such-page", vm.overlay)
        assertTrue(compose.onAllNodesWithText("未找到页面「no-such-page」").fetchSemanticsNodes().isNotEmpty())
        scenario.onActivity { (it as ComponentActivity).onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
        assertEquals("about", vm.overlay)
        scenario.close()
    }

    @Test
    @Config(fontScale = 1.15f, qualifiers = "w800dp-h1280dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun systemFontSizeWidensTheDesignSystemsRows() {
        val (scenario, _) = launch("debug")
        tap("先进入应用")
        tap("设计系统预览")
        val item = hasContentDescription("王老师 · N301", substring = true)
        val list = compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("设计系统预览"))).fetchSemanticsNode().id
        compose.onNode(SemanticsMatcher("the preview's list") { it.id == list }).performScrollToNode(item)
        // 1.15× on a tablet-wide window takes the rows to the widest density tier, 70dp high: 54dp inside their 8dp padding,
        // where the text alone makes 51dp.
        val height = compose.onAllNodes(item)[0].fetchSemanticsNode().size.height / compose.density.density
        assertTrue("row is $height dp", height >= 54f)
        scenario.close()
    }

    @Test
    fun overlayPagesThatDrawTheirOwnHeaderShowOneTitleBar() {
        val (scenario, vm) = launch()
        tap("先进入应用")
        for ((id, title) in listOf("sync-center" to "同步中心", "voice" to "语音朗读", "notification-history" to "通知历史", "reminder-settings" to "课前提醒")) {
            scenario.onActivity { vm.navigate(id) }
            compose.waitUntil(10_000) { compose.onAllNodesWithText(title).fetchSemanticsNodes().isNotEmpty() }
            assertEquals(id, 1, compose.onAllNodesWithText(title).fetchSemanticsNodes().size)
            scenario.onActivity { vm.back() }
            compose.waitForIdle()
        }
        scenario.close()
    }

    @Test
    fun subPagesOpenedInsideAnOverlayShowOnlyTheirOwnBarAndBackReturnsToTheOpener() {
        val (scenario, vm) = launch()
        tap("先进入应用")
        for ((route, opens) in listOf(AppRoute.Debug to "设计系统预览", AppRoute.WidgetGuide to "自定义显示的课程与样式")) {
            val title = RouteCatalog.titleOf(route)
            scenario.onActivity { vm.navigate(route.id) }
            compose.waitUntil(10_000) { compose.onAllNodesWithText(title).fetchSemanticsNodes().isNotEmpty() }
            tap(opens)
            assertTrue(title, compose.onAllNodesWithText(title).fetchSemanticsNodes().isEmpty())
            scenario.onActivity { (it as ComponentActivity).onBackPressedDispatcher.onBackPressed() }
            compose.waitForIdle()
            assertEquals(route.id, vm.overlay)
            assertEquals(title, 1, compose.onAllNodesWithText(title).fetchSemanticsNodes().size)
            scenario.onActivity { vm.back() }
            compose.waitForIdle()
        }
        scenario.close()
    }

    @Test
    fun theAppKnowsItsVersionSoTheServersEqualVersionIsNotOfferedAsNew() {
        val (scenario, _) = launch("update")
        StandIns.backend!!.version.put("versionCode", 1).put("versionName", "1.0")
        tap("先进入应用")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("已是最新版本").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(compose.onAllNodesWithText("当前版本 1.0（1）").fetchSemanticsNodes().isNotEmpty())
        scenario.close()
    }
}
