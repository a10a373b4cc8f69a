/*
 * Renders two Compose screens: a course browser that lists the selected term's courses, shows one
 * course in detail, and hands off to the shared editor or deletes it; and an exam list that can
 * pull data from the academic system. Both screens read store data inside remember blocks keyed on
 * vm.dataRevision, so any write followed by vm.bumpData() makes them reload. Private helpers turn
 * sections, weeks and time slots into display strings, and examFinished decides which exams count
 * as past. Exam sync runs in a coroutine, merges two fetch results, and then writes the store, the
 * daily cache and the screen's own state.
 */
package com.cyrovio.schedule.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.core.data.DailyCache
import com.cyrovio.schedule.core.data.JwApi
import com.cyrovio.schedule.core.data.JwCacheCodec
import com.cyrovio.schedule.core.data.JwCacheKeys
import com.cyrovio.schedule.core.domain.PeriodTimeline
import com.cyrovio.schedule.core.model.Course
import com.cyrovio.schedule.core.model.Exam
import com.cyrovio.schedule.core.model.TimeSlot
import com.kyant.backdrop.Backdrop
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// CourseDetailScreen: a list of all courses; tap one → detail view; 编辑 opens the shared
// CourseEditor (save/cancel return to the detail view); 删除 deletes the course and returns to the list.
@Composable
fun CourseDetailScreen(vm: AppViewModel, courseId: String? = null) {
    // Keyed on courseId, so a new courseId from the caller resets the selection. Taps inside the
    // screen change it only locally.
    var selectedId by remember(courseId) { mutableStateOf(courseId) }
    var editing by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf("") }

    val rev = vm.dataRevision
    // The list is re-read only when dataRevision changes. Edits and deletes must call bumpData, or
    // this list would keep stale courses.
    val courses = remember(rev) { vm.repo.coursesForSelectedTerm() }
    // This is null when no id is selected or the id no longer matches a course, for example after
    // a delete. Either case falls through to the list view.
    val selected = courses.firstOrNull { it.id == selectedId }

    // The editor replaces the whole screen, and the return skips the GlassScreen below. Save bumps
    // the data so the detail view re-reads the edited course. Cancel only leaves editing mode.
    if (editing && selected != null) {
        CourseEditor(vm, selected,
            { editing = false; vm.bumpData() },
            { editing = false })
        return
    }

    GlassScreen { backdrop ->
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(bottom = 24.dp), Arrangement.Top, Alignment.Start) {
            if (selected == null) {
                AhutSectionTitle("课程详情 · 选择一门课程")
                if (notice.isNotEmpty()) AhutText(notice, palGreen, 12, FontWeight.Bold,
                    Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
                if (courses.isEmpty()) EmptyHintCard("暂无课程", "可在「课程管理」新增，或先导入课表。")
                else {
                    // Courses are ordered by weekday, then by start section.
                    courses.sortedWith(compareBy<Course>({ it.day }, { it.startSection })).forEach { c ->
                        AhutCard(backdrop, Modifier.clickable { selectedId = c.id; notice = "" }) {
                            AhutText(c.name, palTextPrimary, 15, FontWeight.Bold)
                            Spacer(Modifier.height(3.dp))
                            AhutText(courseLine(c), palTextHelper, 12)
                            AhutText(weeksLine(c.weeks), palTextHelper, 11)
                        }
                    }
                }
            } else {
                val course: Course = selected
                AhutSectionTitle("课程详情")
                val rev2 = vm.dataRevision
                val slots = remember(rev2) { vm.repo.timeSlots() }
                AhutCard(backdrop) {
                    AhutText(course.name, palTextPrimary, 18, FontWeight.ExtraBold)
                    Spacer(Modifier.height(8.dp))
                    DetailInfoLine("教师", course.teacher.ifEmpty { "未填写" })
                    DetailInfoLine("地点", course.position.ifEmpty { "未填写" })
                    // Day 1 maps to index 0. A day outside the table shows "?" instead of
                    // throwing.
                    DetailInfoLine("星期", "周" + weekdayLetters.getOrElse(course.day - 1) { "?" })
                    DetailInfoLine("节次", sectionRange(course))
                    DetailInfoLine("时间", sectionTimes(slots, course))
                    DetailInfoLine("周次", weeksLine(course.weeks))
                    // A course without its own term shows the term currently selected in the
                    // semester store.
                    DetailInfoLine("学期", course.term ?: vm.repo.semesterStore.selectedTerm())
                    if (!course.remark.isNullOrEmpty()) DetailInfoLine("备注", course.remark!!)
                }
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    AhutButton("编辑", { editing = true }, Modifier, AhutButtonVariant.Secondary, true, true)
                    AhutButton("删除", {
                        // The course is deleted before bumpData so the reloaded list no longer
                        // contains it. Clearing selectedId then returns to the list, where the
                        // notice is also shown.
                        vm.repo.courseStore.deleteCourse(course.id)
                        vm.bumpData(); selectedId = null
                        notice = "已删除课程「${course.name}」"
                    }, Modifier, AhutButtonVariant.Danger, true, true)
                }
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    AhutButton("返回课程列表", { selectedId = null },
                        Modifier, AhutButtonVariant.Glass, true, true)
                }
                if (notice.isNotEmpty()) AhutText(notice, palGreen, 12, FontWeight.Bold,
                    Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
            }
        }
    }
}

private fun courseLine(c: Course): String {
    // For example, start 1, end 2, an empty teacher and position "A101" give "周X 第1-2节 · A101",
    // where X is weekdayLetters[day - 1]. Empty teacher or position parts are dropped together
    // with their separator.
    val range = if (c.startSection == c.endSection) "第${c.startSection}" else "第${c.startSection}-${c.endSection}"
    val day = weekdayLetters.getOrElse(c.day - 1) { "?" }
    val rest = listOfNotNull(c.teacher.takeIf { it.isNotEmpty() }, c.position.takeIf { it.isNotEmpty() })
        .joinToString("") { " · $it" }
    return "周$day ${range}节$rest"
}

private fun sectionRange(c: Course): String =
    if (c.startSection == c.endSection) "第 ${c.endSection} 小节" else "第 ${c.startSection}-${c.endSection} 小节"

/**
 * Without any time slots configured, no section times can be resolved, so a fixed message is
 * returned.
 */
private fun sectionTimes(slots: List<TimeSlot>, c: Course): String {
    if (slots.isEmpty()) return "未配置作息时间"
    // Each section in the course's range gives one line. Sections with no matching slot are
    // skipped, and if none match, the fallback text is returned.
    val lines = (c.startSection..c.endSection).mapNotNull { n ->
        PeriodTimeline.slotFor(slots, n)?.let { "第${n}节 ${it.startTime}-${it.endTime}" }
    }
    return if (lines.isEmpty()) "未找到对应节次时间" else lines.joinToString("；")
}

// Collapses consecutive weeks into ranges, e.g. "周次：第1-8、10周".
private fun weeksLine(weeks: List<Int>): String {
    // An empty week list is shown as all weeks.
    if (weeks.isEmpty()) return "周次：全周"
    // Duplicates are removed and the weeks sorted, so the run detection below sees strictly
    // increasing values.
    val sorted = weeks.toSortedSet().toList()
    val groups = mutableListOf<String>()
    var start = sorted[0]; var end = sorted[0]
    // The loop runs one index past the end, where getOrNull returns null and flushes the last
    // group. For example, [1,2,3,5] builds "1-3" when 5 breaks the run, then "5" at the null,
    // giving "周次：第1-3、5周".
    for (i in 1..sorted.size) {
        val w = sorted.getOrNull(i)
        if (w != null && w == end + 1) { end = w } else {
            groups += if (start == end) "$start" else "$start-$end"
            if (w != null) { start = w; end = w }
        }
    }
    return "周次：第" + groups.joinToString("、") + "周"
}

@Composable private fun DetailInfoLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
        // The fixed label width keeps all values aligned in one column.
        AhutText(label, palTextHelper, 12, modifier = Modifier.width(52.dp))
        AhutText(value, palTextPrimary, 12, modifier = Modifier.weight(1f))
    }
}

// ExamScreen: refresh from 教务; list split into upcoming and finished exams.
fun Exam.searchKey(): String = listOf(courseCode, examTime, courseName).joinToString("\u001F")

/**
 * examKey is compared with Exam.searchKey. A matching exam is shown first as a search result.
 */
@Composable
fun ExamScreen(vm: AppViewModel, examKey: String? = null) {
    val scope = rememberCoroutineScope()
    val prefs = remember { DailyCache(vm.core.prefs) }
    val rev = vm.dataRevision
    // The state holder is recreated whenever dataRevision changes, which reloads exams from the
    // store. Sync also writes it directly so the list updates at once.
    val examsFlow = remember(rev) { mutableStateOf(vm.repo.courseStore.exams()) }
    var exams by examsFlow
    var loading by remember { mutableStateOf(false) }
    var note by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }

    GlassScreen { backdrop ->
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(bottom = 24.dp), Arrangement.Top, Alignment.Start) {
            AhutSectionTitle("考试安排（${exams.size}）")

            // When no exam matches examKey, or examKey is null, the search-result section is
            // skipped.
            val examResult = exams.firstOrNull { it.searchKey() == examKey }
            if (examResult != null) {
                AhutSectionTitle("搜索结果")
                ExamCard(backdrop, examResult, examFinished(examResult.examTime))
            }

            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The button is disabled while loading, which prevents a second sync from starting
                // concurrently.
                AhutButton(if (loading) "获取中…" else "从教务获取",
                    { syncFromJw(scope, { loading = it }, { error = it }, { note = it }, examsFlow, vm, prefs) },
                    Modifier, AhutButtonVariant.Primary, !loading, true)
            }
            if (note.isNotEmpty()) AhutText(note, palAccent, 12, FontWeight.Bold,
                Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
            // Retry runs the same sync as the button, and the sync clears this error first.
            if (error.isNotEmpty()) ErrorCard("获取考试失败", error) {
                syncFromJw(scope, { loading = it }, { error = it }, { note = it }, examsFlow, vm, prefs)
            }

            if (exams.isEmpty()) {
                EmptyHintCard("暂无考试安排", "本学期暂无考试数据，可点上方「从教务获取」同步。")
            } else {
                // The matched search result is excluded from both groups so it is not listed
                // twice. Sorting by the raw string follows the clock only while times share the
                // "yyyy-MM-dd HH:mm" form.
                val upcoming = exams.filter { it.searchKey() != examKey && !examFinished(it.examTime) }
                    .sortedBy { it.examTime }
                val done = exams.filter { it.searchKey() != examKey && examFinished(it.examTime) }
                    .sortedBy { it.examTime }
                if (upcoming.isNotEmpty()) {
                    AhutSectionTitle("未考（${upcoming.size}）")
                    upcoming.forEach { e -> ExamCard(backdrop, e, false) }
                }
                if (done.isNotEmpty()) {
                    AhutSectionTitle("已考（${done.size}）")
                    done.forEach { e -> ExamCard(backdrop, e, true) }
                }
            }
        }
    }
}

// Fetches exams and exam arrangements for the selected term, merges them by course code and time,
// then stores and caches the result.
private fun syncFromJw(
    scope: CoroutineScope,
    setLoading: (Boolean) -> Unit, setError: (String) -> Unit, setNote: (String) -> Unit,
    examsFlow: MutableState<List<Exam>>, model: AppViewModel, prefs: DailyCache,
) {
    // Loading is set and old messages are cleared before launch, so the UI reacts immediately. The
    // finally block always turns loading off.
    setLoading(true); setError(""); setNote("")
    scope.launch {
        try {
            val term = model.repo.semesterStore.selectedTerm()
            val merged = mutableMapOf<String, JwApi.ExamItem>()
            // Entries are keyed by "courseCode-examTime". Arrangement items are added second, so
            // for the same course code and time the arrangement item replaces the exam item.
            model.repo.jwApi.fetchExams(term).forEach { merged["${it.courseCode}-${it.examTime}"] = it }
            model.repo.jwApi.fetchExamArrangements(term).forEach { merged["${it.courseCode}-${it.examTime}"] = it }
            val parsed = merged.values.toList()
            val mapped = parsed.map {
                Exam(it.courseName, it.courseCode, it.examTime, it.location, it.seatNumber, it.teacher,
                    it.remark.takeIf { r -> r.isNotEmpty() })
            }
            // An empty result leaves the stored exams and the cache untouched and only shows a
            // note. The finally block still resets loading.
            if (mapped.isEmpty()) {
                setNote("教务未返回考试安排（本学期可能无集中考试，或考务安排为空）。"); return@launch
            }
            model.repo.courseStore.saveExams(mapped)
            // The cache stores the raw JwApi items under a per-term key, while the store receives
            // the mapped Exam objects.
            prefs.put(JwCacheKeys.exams(term), JwCacheCodec.encodeExams(parsed))
            examsFlow.value = mapped
            // bumpData recreates the screen's exam state from the store that was just saved, and
            // it also refreshes other readers keyed on dataRevision.
            model.bumpData()
            setNote("已更新 ${mapped.size} 条考试安排。")
        } catch (e: Exception) {
            // Any exception, including a network or parse failure, ends here. Its message is
            // embedded in the error card text.
            setError("获取失败：${e.message}。请先在「服务器地址 / 教务」处登录教务账号后重试。")
        } finally { setLoading(false) }
    }
}

/** Exam card; [passed] dims the time line and changes the fallback status text. */
@Composable fun ExamCard(backdrop: Backdrop, e: Exam, passed: Boolean) {
    AhutCard(backdrop) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight lets the course name take the remaining width, which keeps the seat
            // number at the end of the row.
            AhutText(e.courseName.ifEmpty { "（未命名课程）" }, palTextPrimary, 15, FontWeight.Bold, Modifier.weight(1f))
            AhutText("座位号 ${e.seatNumber.ifEmpty { "-" }}", palTextHelper, 11)
        }
        Spacer(Modifier.height(4.dp))
        AhutText("${e.examTime.ifEmpty { "未公布" }} · ${e.location.ifEmpty { "-" }}",
            if (passed) palTextHelper else palAccent, 12, FontWeight.Medium)
        Spacer(Modifier.height(2.dp))
        // Empty course code, teacher and exam type are dropped. If all three are empty, the status
        // text ("已结束" or "待考") stands in, chosen by passed.
        AhutText(listOfNotNull(e.courseCode.takeIf { it.isNotEmpty() }, e.teacher.takeIf { it.isNotEmpty() },
            e.examType?.takeIf { it.isNotEmpty() }).joinToString(" · ").ifEmpty { if (passed) "已结束" else "待考" },
            palTextHelper, 11)
    }
}

/** True when "yyyy-MM-dd HH:mm" lies in the past; unparsable times count as not finished. */
fun examFinished(examTime: String): Boolean = try {
    // A new formatter is built on each call and compared with the current time. Both a null parse
    // result and a parse exception give false, so such exams stay in the upcoming group.
    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(examTime)?.before(Date()) ?: false
} catch (e: Exception) { false }
