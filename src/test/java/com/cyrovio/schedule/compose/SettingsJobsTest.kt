package com.cyrovio.schedule.compose

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.media.ImageReader
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.cyrovio.schedule.compose.ui.AhutTokens
import com.cyrovio.schedule.compose.uikit.AppThemeController
import com.cyrovio.schedule.stubs.StandIns
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Settings jobs as the program runs them: the settings tab's 外观 and 底栏, the background page. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun stop() { StandIns.stop(); System.clearProperty("standin.image") }

    private fun launch(route: String? = null): Pair<ActivityScenario<MainActivity>, AppViewModel> {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        StandIns.start(context)
        val intent = Intent(context, MainActivity::class.java)
        route?.let { intent.putExtra("ahut_widget_route", it) }
        val scenario = ActivityScenario.launch<MainActivity>(intent)
        lateinit var vm: AppViewModel
        scenario.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
        compose.waitUntil(20_000) { vm.phase != AppPhase.STARTING }
        tap("先进入应用")
        return scenario to vm
    }

    private fun tap(text: String) {
        compose.onAllNodes(hasText(text) and hasClickAction())[0].apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }

    private fun dockShows(label: String) =
        compose.onAllNodes(hasText(label) and hasClickAction()).fetchSemanticsNodes().any { n ->
            n.config.getOrNull(SemanticsProperties.Role) == androidx.compose.ui.semantics.Role.Tab
        }

    @Test
    fun settingsTabSwitchesThemeModesAndTheDockFollowsTheTabsPicked() {
        val (scenario, vm) = launch()
        tap("设置")
        tap("深色")
        assertEquals("dark", vm.core.prefs.themeMode)
        assertTrue(AhutTokens.isDark())
        tap("浅色")
        assertFalse(AhutTokens.isDark())
        tap("跟随系统")
        assertEquals("system", vm.themeMode)
        assertTrue(dockShows("成绩"))
        tap("成绩")
        tap("生活")
        assertFalse(dockShows("成绩"))
        assertFalse(dockShows("生活"))
        assertTrue(dockShows("周课表"))
        tap("成绩")
        assertTrue(dockShows("成绩"))
        assertEquals(listOf("today", "week", "grade", "dorm-sign", "xxt-home"), vm.core.prefs.dockTabs)
        scenario.close()
    }

    @Test
    fun turningOffTheLastDockTabKeepsIt() {
        val (scenario, vm) = launch()
        tap("设置")
        scenario.onActivity { vm.applyDockTabs(listOf("grade")) }
        compose.waitForIdle()
        tap("成绩")
        assertFalse(dockShows("周课表"))
        assertEquals(listOf("grade"), vm.core.prefs.dockTabs)
        scenario.close()
    }

    @Test
    fun pickedWallpaperIsImportedAndRemoved() {
        val red = BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 48) for (y in 0 until 48) red.setRGB(x, y, if (y < 40) 0xC62828 else 0x1565C0)
        val file = File.createTempFile("wallpaper", ".png").apply { deleteOnExit() }
        ImageIO.write(red, "png", file)
        System.setProperty("standin.image", file.absolutePath)
        val (scenario, vm) = launch("background")
        compose.waitUntil(5_000) { vm.overlay == "background" }
        assertNull(vm.themePrimary)
        tap("选择壁纸")
        // The store has the path before the import ends and the page reads it again.
        waitFor { compose.onAllNodes(hasText("已选择壁纸")).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(vm.core.backgroundStore.state().imagePath != null)
        tap("已关闭")
        waitFor { vm.themePrimary != null }
        val primary = vm.themePrimary!!
        assertTrue("$primary", primary.red > 0.6f && primary.green < 0.3f && primary.blue < 0.3f)
        assertEquals(primary, AppThemeController.primaryOverride.value)
        var edge = 0
        scenario.onActivity {
            val view = it.window.decorView
            // Drawn on a hardware canvas as the start harness does: the glass effects need one.
            val reader = ImageReader.newInstance(view.width, view.height, PixelFormat.RGBA_8888, 1)
            val canvas = reader.surface.lockHardwareCanvas()
            view.draw(canvas)
            reader.surface.unlockCanvasAndPost(canvas)
            reader.acquireNextImage().use { image ->
                val page = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                page.copyPixelsFromBuffer(image.planes[0].buffer)
                edge = page.getPixel(page.width - 3, page.height / 3)
            }
            reader.close()
        }
        assertTrue("wallpaper behind the page: ${Integer.toHexString(edge)}", (edge shr 16 and 0xFF) > (edge and 0xFF) + 25)
        tap("移除壁纸")
        assertNull(vm.core.backgroundStore.state().imagePath)
        assertNull(vm.themePrimary)
        scenario.close()
    }

    private fun waitFor(condition: () -> Boolean) {
        repeat(200) {
            if (condition()) return
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            compose.waitForIdle()
        }
        if (!condition()) println(compose.onAllNodes(isRoot())[0].printToString())
        assertTrue(condition())
    }
}
