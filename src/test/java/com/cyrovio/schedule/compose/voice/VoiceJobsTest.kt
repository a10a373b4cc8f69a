package com.cyrovio.schedule.compose.voice

import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.cyrovio.schedule.compose.AppViewModel
import com.cyrovio.schedule.compose.stats.InsightTimetable
import com.cyrovio.schedule.core.domain.voice.VoiceSettingsCodec
import com.cyrovio.schedule.core.model.Course
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class VoiceJobsTest {
    @get:Rule
    val rule = createComposeRule()
    private val vm = AppViewModel(ApplicationProvider.getApplicationContext())

    private fun text(t: String) = rule.onNodeWithText(t, substring = true, useUnmergedTree = true)
    private fun first(t: String) = rule.onAllNodesWithText(t, substring = true, useUnmergedTree = true).onFirst()

    /** Starts the voice page with the engine ready; returns what it has spoken so far, joined. */
    private fun start(): () -> String {
        InsightTimetable.seed(vm.core)
        rule.setContent { VoiceRoute(vm) {} }
        rule.waitForIdle()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        return { rule.waitForIdle(); tts.spokenTextList.joinToString("|") }
    }

    /** The text the recogniser would have heard, typed into the command bar and run. */
    private fun say(words: String) {
        rule.onNode(hasSetTextAction()).performScrollTo().performTextReplacement(words)
        text("执行").performClick()
    }

    @Test
    fun scheduleCommandReadsTheDay() {
        val spoken = start()
        say("明天有什么课")
        assertTrue(spoken(), spoken().contains("物理实验"))
        assertFalse(spoken(), spoken().contains("大学物理"))
    }

    @Test
    fun searchCommandGivesTheRoom() {
        val spoken = start()
        say("大学物理在哪")
        assertTrue(spoken(), spoken().contains("大学物理，周${"一二三四五六日"[InsightTimetable.today.dayOfWeek.value - 1]}第三到四节，地点D四零二"))
        say("查一下量子力学")
        assertTrue(spoken(), spoken().contains("没有找到「量子力学」相关的课程"))
    }

    @Test
    fun fullCourseNameIsNotExpandedAgain() {
        val spoken = start()
        vm.core.courseStore.saveCourses(vm.core.courseStore.courses() + Course("cc", "编译原理", "钱老师", "C101", 1, 1, 2, 6, weeks = (1..16).toList()))
        say("编译原理在哪")
        assertTrue(spoken(), spoken().contains("编译原理，周一") && !spoken().contains("原理原理"))
    }

    @Test
    fun examAndAssignmentCommandsReadThem() {
        val spoken = start()
        say("考试安排")
        assertTrue(spoken(), spoken().contains("线性代数"))
        say("今天的作业")
        assertTrue(spoken(), spoken().contains("现在朗读作业") && spoken().contains("社团招新"))
    }

    @Test
    fun briefingCommandReadsTheBrief() {
        val spoken = start()
        say("今日简报")
        assertTrue(spoken(), spoken().contains("考试 一 场") && spoken().contains("线性代数期中") && spoken().contains("社团招新"))
    }

    @Test
    fun playbackCommandsRepeatAndStop() {
        val spoken = start()
        say("今天有什么课")
        // The stand-in engine reports each sentence done at once, so the whole answer gets read.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        val all = spoken()
        assertTrue(all, all.endsWith("课表播报完毕，祝你上课顺利。"))
        say("再读一遍")
        assertEquals(all + "|课表播报完毕，祝你上课顺利。", spoken())
        say("停止朗读")
        assertTrue(tts.isStopped)
        assertEquals(all.length + "|课表播报完毕，祝你上课顺利。".length, spoken().length)
    }

    @Test
    fun speedCommandSavesTheSetting() {
        val spoken = start()
        say("语速调到1.5倍")
        assertTrue(spoken(), spoken().contains("语速已调到"))
        assertEquals(1.5f, VoiceSettingsCodec.decode(vm.core.prefs.getString("voice_settings")!!).settings.speed)
    }

    @Test
    fun openPageCommandOpensTheBriefing() {
        start()
        say("打开简报")
        first("朗读简报").assertExists()
    }

    @Test
    fun tomorrowBriefingCountsTheMinutesUntilTomorrowsFirstClass() {
        start()
        say("打开简报")
        rule.onAllNodesWithText("明日", useUnmergedTree = true).onFirst().performClick()
        first("明日简报").assertExists()
        val line = first("下一门是").fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()
        val (h, m, left) = Regex("""(\d{1,2}):(\d{2}) 开始，还有 (\d+) 分钟""").find(line)!!.destructured
        // Whatever the time now, tomorrow's first class is further away than its own start minute.
        assertTrue(line, left.toInt() > h.toInt() * 60 + m.toInt())
    }

    @Test
    fun helpCommandListsTheCommands() {
        start()
        say("你能做什么")
        first("命令帮助").assertExists()
        first("明天有什么课").assertExists()
        first("语速调到一点五倍").assertExists()
    }

    @Test
    fun unknownCommandIsNotUnderstood() {
        val spoken = start()
        say("随便聊点别的吧")
        assertTrue(spoken(), spoken().contains("没有听懂"))
    }

    @Test
    fun settingsChangeTheAnswerAndTheBriefingReadsTheDay() {
        val spoken = start()
        say("今天有什么课")
        assertTrue(spoken(), spoken().contains("地点，D四零二"))
        say("打开语音设置")
        text("朗读地点").performScrollTo().performClick()
        text("返回").performScrollTo().performClick()
        val before = spoken().length
        say("今天有什么课")
        assertTrue(spoken().substring(before).contains("大学物理"))
        assertFalse(spoken().substring(before).contains("地点，D四零二"))

        text("打开今日简报").performScrollTo().performClick()
        first("今日简报").assertExists()
        first("线性代数").assertExists()
        first("社团招新").assertExists()
        first("朗读简报").performScrollTo().performClick()
        assertTrue(spoken().substring(before).contains("今日简报") || spoken().substring(before).contains("今天"))
    }
}
