package com.cyrovio.schedule.compose.widget

import android.app.AlarmManager
import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.test.core.app.ApplicationProvider
import com.cyrovio.schedule.compose.AppViewModel
import com.cyrovio.schedule.compose.WidgetGuideScreen
import com.cyrovio.schedule.compose.R
import com.cyrovio.schedule.core.data.CourseStore
import com.cyrovio.schedule.core.data.SemesterStore
import com.cyrovio.schedule.core.reminder.TestTimetable
import com.cyrovio.schedule.core.storage.AppPreferences
import com.cyrovio.schedule.core.model.Course
import com.cyrovio.schedule.core.model.TimeSlot
import java.time.LocalDate
import java.time.LocalTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetJobsTest {
    @get:Rule
    val rule = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Application>()

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @After
    fun restoreZone() = TestTimetable.restoreZone()

    @Test
    fun eachWidgetShowsTheTimetableOpensItsRouteAndTheRefreshAlarmShowsAChange() {
        val now = TestTimetable.todayWithRoom(240)
        TestTimetable.seed(
            context, LocalDate.now(),
            TestTimetable.Lesson("高等数学", now.plusMinutes(30), now.plusMinutes(125)),
            TestTimetable.Lesson("大学物理", now.plusMinutes(135), now.plusMinutes(230), "教三 C303"),
        )
        val host = shadowOf(AppWidgetManager.getInstance(context))
        val widgets: List<Triple<Class<out AppWidgetProvider>, Int, String>> = listOf(
            Triple(AwTodayCoursesProvider::class.java, R.layout.aw_today_courses, "today"),
            Triple(AwTodaySquareProvider::class.java, R.layout.aw_today_square, "today"),
            Triple(AwTodayTomorrowProvider::class.java, R.layout.aw_today_tomorrow, "today"),
            Triple(AwWeekProvider::class.java, R.layout.aw_week_schedule, "week"),
            Triple(AwAssistantProvider::class.java, R.layout.aw_today_assistant, "today"),
        )
        val ids = widgets.map { (provider, layout, route) ->
            val id = host.createWidget(provider, layout)
            val view = host.getViewFor(id)
            assertTrue("${provider.simpleName}: ${texts(view)}", texts(view).any { "高等数学" in it })
            view.performClick()
            val opened = shadowOf(context).nextStartedActivity
            assertEquals(provider.simpleName, route, opened.getStringExtra(AwWidgets.EXTRA_WIDGET_ROUTE))
            id
        }

        // The course is renamed; the widgets' own alarm fires the refresh receiver.
        val prefs = AppPreferences(context)
        val store = CourseStore(prefs, SemesterStore(prefs))
        store.saveCourses(store.courses().map { if (it.name == "高等数学") it.copy(name = "线性代数") else it })
        val alarm = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .single { shadowOf(it.operation).savedIntent.action == AwWidgets.ACTION_REFRESH }
        AwRefreshReceiver().onReceive(context, shadowOf(alarm.operation).savedIntent)

        ids.forEach { id ->
            val shown = texts(host.getViewFor(id))
            assertTrue(shown.toString(), shown.any { "线性代数" in it } && shown.none { "高等数学" in it })
        }
    }

    @Test
    fun theWidgetGuideConfigShowsOnlyThePickedCourseOnThePlacedWidget() {
        val now = TestTimetable.todayWithRoom(240)
        TestTimetable.seed(
            context, LocalDate.now(),
            TestTimetable.Lesson("高等数学", now.plusMinutes(30), now.plusMinutes(125)),
            TestTimetable.Lesson("大学物理", now.plusMinutes(135), now.plusMinutes(230), "教三 C303"),
        )
        val host = shadowOf(AppWidgetManager.getInstance(context))
        val id = host.createWidget(AwTodayCoursesProvider::class.java, R.layout.aw_today_courses)
        assertTrue(texts(host.getViewFor(id)).containsAll(listOf("高等数学", "大学物理")))

        rule.setContent { WidgetGuideScreen(AppViewModel(context)) }
        rule.onNodeWithText("自定义显示的课程与样式").performScrollTo().performClick()
        rule.onNode(hasScrollToKeyAction()).performScrollToKey("courses")
        rule.onNode(hasText("大学物理") and hasClickAction()).performClick()
        rule.onNodeWithText("已选 1 门").assertExists()
        rule.onNodeWithText("保存").performClick()

        val shown = texts(host.getViewFor(id))
        assertTrue(shown.toString(), "大学物理" in shown && "高等数学" !in shown)
    }

    @Test
    fun assistantPreviewAfterTenPmCountsDownToTomorrowsFirstCourse() {
        // Monday 22:30 previews Tuesday.
        val data = buildWidgetPreviewData(
            AwVariant.ASSISTANT,
            listOf(Course("c1", "高等数学", "", "", 2, 1, 2, 0)),
            listOf(TimeSlot(1, "08:00", "08:45"), TimeSlot(2, "08:55", "09:40")),
            week = null,
            today = LocalDate.of(2024, 3, 4),
            now = LocalTime.of(22, 30),
        )
        assertEquals("下节课", data.assistant?.activity)
        assertEquals("570 分钟后", data.assistant?.countdown)
    }
}
