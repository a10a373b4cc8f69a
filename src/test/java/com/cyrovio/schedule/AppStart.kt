package com.cyrovio.schedule

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.media.ImageReader
import android.os.Looper
import android.view.View
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.cyrovio.schedule.compose.AppPhase
import com.cyrovio.schedule.compose.AppViewModel
import com.cyrovio.schedule.compose.MainActivity
import com.cyrovio.schedule.stubs.StandIns
import java.io.File
import java.time.Duration
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * The README's start (`./start [route-id] [step...]`), not a test: named without "Test" so `mvn test`
 * leaves it alone. Starts the stand-in servers of stubs/servers on loopback (StandIns points the app's
 * settings at them), launches MainActivity with the route id in the `ahut_widget_route` extra, and
 * after the start and after each step prints the screen's semantics tree as text and saves a PNG to
 * target/start/. Steps (system property start.steps, one a line):
 *   tap:文本        click the node showing that text (exact match first, then contained); 文本#2 the second
 *   type:字段=值    put 值 into the text field labelled or hinted 字段 (the first field after that text)
 *   back            the system back
 *   wait:秒         let background work run that many seconds
 * A text below the fold of a scrollable list is scrolled to first. Time passes as the wall clock does,
 * for the main looper and for the composition's clock; toasts shown are printed with the screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
class AppStart {
    // The rule's default dispatcher for the composition is unconfined: a coroutine of
    // rememberCoroutineScope or LaunchedEffect would resume on the IO thread that ended its network
    // call. MainThreadDispatcher brings it back to the main thread, as a phone's does.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(MainThreadDispatcher())

    private val out = File("target/start").apply { deleteRecursively(); mkdirs() }

    /** Messages about steps that could not be played, written into the next dump. */
    private val notes = mutableListOf<String>()
    private var toasts = 0

    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        // The app's manifest here has no androidx.startup provider, so WorkManager is set up by hand.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        StandIns.start(context)
        val route = System.getProperty("start.route").orEmpty().trim()
        val steps = System.getProperty("start.steps").orEmpty().split('\n').map { it.trim() }.filter { it.isNotEmpty() }
        val intent = Intent(context, MainActivity::class.java)
        if (route.isNotEmpty()) intent.putExtra("ahut_widget_route", route)
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            var vm: AppViewModel? = null
            scenario.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
            compose.waitUntil(20_000) { vm?.phase != AppPhase.STARTING }
            settle(2.0)
            show(0, if (route.isEmpty()) "start" else "start $route", vm, scenario)
            steps.forEachIndexed { i, step ->
                play(step, scenario)
                settle(if (step.startsWith("wait:")) step.substringAfter(':').toDoubleOrNull() ?: 1.0 else 1.5)
                show(i + 1, step, vm, scenario)
            }
        }
        StandIns.stop()
    }

    private fun play(step: String, scenario: ActivityScenario<MainActivity>) {
        when {
            step == "back" -> scenario.onActivity { (it as ComponentActivity).onBackPressedDispatcher.onBackPressed() }
            step.startsWith("tap:") -> tap(step.removePrefix("tap:"))
            step.startsWith("type:") -> {
                val (field, value) = step.removePrefix("type:").split('=', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                type(field, value)
            }
            step.startsWith("wait:") -> Unit
            else -> notes += ("未知步骤：$step（可用：tap:文本、type:字段=值、back、wait:秒）")
        }
    }

    private fun tap(step: String) {
        // 「文本#2」 taps the second node that shows the text.
        val nth = step.substringAfterLast('#', "").toIntOrNull()
        val text = if (nth == null) step else step.substringBeforeLast('#')
        val candidates = listOf(
            hasText(text) and hasClickAction(),
            hasText(text, substring = true) and hasClickAction(),
            hasText(text),
            hasText(text, substring = true),
        )
        val index = (nth ?: 1) - 1
        val node = candidates.firstNotNullOfOrNull { first(it, index) } ?: candidates.firstNotNullOfOrNull { scrollTo(it, index) }
        if (node == null) { notes += "没有找到可点的「$step」"; return }
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    private fun first(matcher: SemanticsMatcher, index: Int = 0) =
        compose.onAllNodes(matcher).let { if (it.fetchSemanticsNodes().size <= index) null else it[index] }

    /** A lazy list composes only what shows: scrolls each scrollable list in turn until one has the node. */
    private fun scrollTo(matcher: SemanticsMatcher, index: Int = 0): SemanticsNodeInteraction? {
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        for (i in lists.fetchSemanticsNodes().indices) {
            if (runCatching { lists[i].performScrollToNode(matcher) }.isSuccess) first(matcher, index)?.let { return it }
        }
        return null
    }

    private fun type(field: String, value: String) {
        if (first(hasText(field, substring = true)) == null) scrollTo(hasText(field, substring = true))
        val fields = compose.onAllNodes(hasSetTextAction(), useUnmergedTree = true)
        val ids = fields.fetchSemanticsNodes().map { it.id }
        if (ids.isEmpty()) { notes += "屏幕上没有输入框"; return }
        // A field whose own text, hint or label says the name wins; otherwise the first field after
        // a node showing that name (labels stand above their field).
        val order = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { flatten(it) }
        val direct = order.firstOrNull { it.id in ids && field in textOf(it) }
        val target = direct ?: order.indexOfFirst { it.id !in ids && textOf(it).any { t -> t == field || t.startsWith(field) } }
            .takeIf { it >= 0 }?.let { at -> order.drop(at).firstOrNull { it.id in ids } }
        if (target == null) { notes += "没有找到输入框「$field」"; return }
        val node = fields[ids.indexOf(target.id)]
        runCatching { node.performScrollTo() }
        node.performTextReplacement(value)
    }

    /** Lets background work (network on IO threads) finish and the UI settle. */
    private fun settle(seconds: Double) {
        val until = System.currentTimeMillis() + (seconds * 1000).toLong()
        do {
            Thread.sleep(100)
            // The main thread's clock moves with the wall clock, so delays posted to it (debounces, retries) run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The composition's clock too: delay() in its coroutines (debounced searches, timers) ends.
            compose.mainClock.advanceTimeBy(100)
            compose.waitForIdle()
        } while (System.currentTimeMillis() < until)
    }

    private fun show(index: Int, label: String, vm: AppViewModel?, scenario: ActivityScenario<MainActivity>) {
        val name = "%02d".format(index)
        // A dialog or popup is a root of its own: each root is printed and saved in turn.
        val roots = compose.onAllNodes(isRoot())
        val count = roots.fetchSemanticsNodes().size
        val text = buildString {
            appendLine("== $index. $label  [phase=${vm?.phase} tab=${vm?.tab} overlay=${vm?.overlay}]")
            // A toast is no window of the app's: the latest one shown since the last dump is named.
            if (ShadowToast.shownToastCount() > toasts) appendLine("提示（Toast）：${ShadowToast.getTextOfLatestToast()}")
            toasts = ShadowToast.shownToastCount()
            for (i in 0 until count) {
                if (i > 0) appendLine("-- 弹窗 $i")
                render(roots[i].fetchSemanticsNode(), 0, this)
                val file = if (i == 0) "$name.png" else "$name-$i.png"
                val shot = runCatching {
                    // Each window (the activity's, then a dialog's) is drawn on a hardware canvas: the glass effects need one.
                    val bitmap = drawWindow(scenario, i)
                    File(out, file).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    "-> target/start/$file"
                }.getOrElse { it.printStackTrace(); "（截图失败：$it）" }
                appendLine(shot)
            }
        }
        File(out, "$name.txt").writeText(notes.joinToString("") { "! $it\n" } + text)
        notes.clear()
    }

    private fun drawWindow(scenario: ActivityScenario<MainActivity>, index: Int): Bitmap {
        var bitmap: Bitmap? = null
        scenario.onActivity {
            @Suppress("UNCHECKED_CAST")
            val windows = WindowManagerGlobal::class.java.getDeclaredField("mViews")
                .apply { isAccessible = true }.get(WindowManagerGlobal.getInstance()) as List<View>
            val view = if (index == 0) it.window.decorView else windows.filter { v -> v.isShown }[index]
            val reader = ImageReader.newInstance(view.width, view.height, PixelFormat.RGBA_8888, 1)
            val canvas = reader.surface.lockHardwareCanvas()
            view.draw(canvas)
            reader.surface.unlockCanvasAndPost(canvas)
            reader.acquireNextImage().use { image ->
                bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    .also { b -> b.copyPixelsFromBuffer(image.planes[0].buffer) }
            }
            reader.close()
        }
        return bitmap!!
    }

    private fun render(node: SemanticsNode, depth: Int, sb: StringBuilder) {
        val c = node.config
        val parts = mutableListOf<String>()
        textOf(node).forEach { parts += it }
        c.getOrNull(SemanticsProperties.Role)?.let { parts += "<$it>" }
        if (c.getOrNull(SemanticsProperties.Selected) == true) parts += "<选中>"
        if (c.contains(androidx.compose.ui.semantics.SemanticsActions.OnClick)) parts += "[可点]"
        if (c.contains(androidx.compose.ui.semantics.SemanticsActions.SetText)) parts += "[输入框]"
        val next = if (parts.isEmpty()) depth else depth + 1
        if (parts.isNotEmpty()) sb.append("  ".repeat(depth)).appendLine(parts.joinToString(" "))
        node.children.forEach { render(it, next, sb) }
    }

    private fun textOf(node: SemanticsNode): List<String> {
        val c = node.config
        val out = mutableListOf<String>()
        c.getOrNull(SemanticsProperties.EditableText)?.text?.let { out += "“$it”" }
        c.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        c.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += it }
        return out.filter { it.isNotBlank() }
    }

    private fun flatten(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { flatten(it) }
}

/**
 * The composition's dispatcher for the start: a coroutine resuming on another thread (after
 * withContext(Dispatchers.IO)) is queued on the test scheduler, which the Compose clock runs on the
 * main thread; on the main thread it runs at once, as the rule's unconfined default does (the rule's
 * scroll actions wait for that). TestDispatcher's constructor is internal to kotlinx-coroutines-test.
 */
@Suppress("INVISIBLE_REFERENCE")
private class MainThreadDispatcher(private val queue: TestDispatcher = StandardTestDispatcher(name = "main")) : TestDispatcher() {
    override val scheduler get() = queue.scheduler
    override fun isDispatchNeeded(context: CoroutineContext) = !Looper.getMainLooper().isCurrentThread
    override fun dispatch(context: CoroutineContext, block: Runnable) = queue.dispatch(context, block)
}
