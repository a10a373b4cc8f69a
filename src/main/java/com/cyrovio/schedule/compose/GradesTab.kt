/*
 * Renders a two-tab list: all grades grouped by term, and the selected term's exams. GradesScreen
 * creates the MutableStates, and the suspend loaders mutate them. Each loader reads DailyCache
 * first and shows its payload if nothing is on screen yet. It calls JwApi only when forced or when
 * the cache is stale, then writes the fresh data back. Grade rows expand on click, and loadDetail
 * fills the shared details map lazily per detailKey. Failures reach the error state through
 * relogin.showLoadFailure.
 */
package com.cyrovio.schedule.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.core.data.DailyCache
import com.cyrovio.schedule.core.data.JwApi
import com.cyrovio.schedule.core.data.JwCacheCodec
import com.cyrovio.schedule.core.data.JwCacheKeys
import com.kyant.backdrop.Backdrop
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Entry order sets the segment order. The segmented control's selected index is the ordinal, and a
 * clicked index maps back through entries.
 */
private enum class GradesTab(val label: String) { Grades("成绩查询"), Exams("考试查询") }

/** 百分制 ≥90 或“优秀”为优，≥60 或等级制及格档为过，<60 或不及格为挂，其余（未出分）为无。 */
private fun gradeLevel(score: String): GradeLevel {
    // Numeric text is checked first: " 92 " trims to 92 and is Excellent, while 59.5 is Fail.
    // Non-numeric text is checked for the fail words before the non-blank fallback, so "不及格" is
    // Fail rather than Pass.
    val n = score.trim().toDoubleOrNull()
    return when {
        n != null -> if (n >= 90) GradeLevel.Excellent else if (n >= 60) GradeLevel.Pass else GradeLevel.Fail
        score.contains("不及格") || score.contains("不合格") -> GradeLevel.Fail
        score.contains("优") -> GradeLevel.Excellent
        // Any other non-blank text, such as a letter grade, counts as Pass; only blank or empty
        // scores reach None.
        score.isNotBlank() -> GradeLevel.Pass
        else -> GradeLevel.None
    }
}

/**
 * The when is exhaustive over GradeLevel, so a new level will not compile until it gets a colour
 * here.
 */
private fun levelColor(level: GradeLevel): Color = when (level) {
    GradeLevel.Excellent -> palGreen
    GradeLevel.Pass -> palAccent
    GradeLevel.Fail -> palDanger
    GradeLevel.None -> palTextHelper
}

/** 成绩 tab：成绩按学期分组（点开看平时/期中/实验/期末分项），以及本学期考试安排。先显示当日缓存，过期再拉取。 */
@Composable
fun GradesScreen(vm: AppViewModel) {
    val jw = vm.repo.jwApi
    val scope = rememberCoroutineScope()
    // Remembered, so one DailyCache over the app prefs is reused across recompositions.
    val cache = remember { DailyCache(vm.core.prefs) }
    JwGate(jw) { relogin ->
        GlassScreen { backdrop ->
            val tab = remember { mutableStateOf(GradesTab.Grades) }
            // Read once, with no remember keys, so a term selected elsewhere reaches this screen
            // only after it leaves and re-enters composition.
            val term = remember { vm.repo.semesterStore.selectedTerm() }
            val grades = remember { mutableStateOf<JwApi.AllGradesGrouped?>(null) }
            val exams = remember { mutableStateOf<List<JwApi.ExamItem>?>(null) }
            val loading = remember { mutableStateOf(false) }
            val error = remember { mutableStateOf("") }
            // Holds at most one expanded grade key, so opening a row collapses any other.
            val expanded = remember { mutableStateOf<String?>(null) }
            // Replaced with a new map on every update, which is what makes readers of
            // details.value recompose.
            val details = remember { mutableStateOf<Map<String, JwApi.GradeDetailEntry>>(emptyMap()) }
            // Restarts on each tab switch and cancels a load still running for the previous tab;
            // the non-forced call returns at once if that tab's cache is fresh.
            LaunchedEffect(tab.value) {
                if (tab.value == GradesTab.Grades) loadGrades(jw, cache, grades, loading, error, relogin, force = false)
                else loadExams(jw, cache, term, exams, loading, error, relogin, force = false)
            }
            LazyColumn(Modifier.fillMaxSize().padding(bottom = 24.dp)) {
                item { AhutSectionTitle(tab.value.label) }
                item {
                    // Switching tabs also clears the error, so one tab's failure is not shown on
                    // the other.
                    AhutSegmented(GradesTab.entries.map { it.label }, tab.value.ordinal, { tab.value = GradesTab.entries[it]; error.value = "" },
                        Modifier.padding(horizontal = 20.dp))
                }
                item {
                    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        AhutText(if (tab.value == GradesTab.Grades) "全部学期" else term, palTextHelper, 12, modifier = Modifier.weight(1f))
                        AhutButton(if (loading.value) "加载中…" else "刷新", {
                            // Refresh passes force = true, which skips the freshness check; the
                            // button is disabled while loading, so it cannot start a second fetch.
                            scope.launch {
                                if (tab.value == GradesTab.Grades) loadGrades(jw, cache, grades, loading, error, relogin, force = true)
                                else loadExams(jw, cache, term, exams, loading, error, relogin, force = true)
                            }
                        }, variant = AhutButtonVariant.Secondary, enabled = !loading.value, small = true)
                    }
                }
                if (error.value.isNotEmpty()) item { ErrorCard("查询失败", error.value) }
                if (tab.value == GradesTab.Grades) {
                    gradeItems(backdrop, scope, jw, cache, grades.value, loading.value, expanded, details)
                } else {
                    val list = exams.value
                    // The list is re-sorted with ExamTimeComparator on every recomposition, so
                    // loadExams' stored order does not decide display order. A null list shows a
                    // loading card only while loading; otherwise it adds no item.
                    when {
                        list == null -> if (loading.value) item { LoadingCard() }
                        list.isEmpty() -> item { EmptyHintCard("本学期暂无考试安排") }
                        else -> items(list.sortedWith(ExamTimeComparator<JwApi.ExamItem>())) { e ->
                            AhutCard(backdrop) {
                                AhutText(e.courseName, palTextPrimary, 14, FontWeight.Bold)
                                Spacer(Modifier.height(4.dp))
                                AhutText("${e.examTime.ifEmpty { "时间未公布" }} · ${e.location.ifEmpty { "-" }}", palAccent, 12, FontWeight.Medium)
                                // Only non-empty parts are joined; a seat number gets the 座位
                                // prefix, and an empty one drops out entirely.
                                AhutText(listOf(e.examSession, e.examCampus, e.seatNumber.takeIf { it.isNotEmpty() }?.let { "座位 $it" }.orEmpty(), e.remark)
                                    .filter { it.isNotEmpty() }.joinToString(" · "), palTextHelper, 11)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Adds one summary card per term, followed by that term's grade cards, in all.terms order; a term
 * with no byTerm entry is skipped.
 */
private fun androidx.compose.foundation.lazy.LazyListScope.gradeItems(
    backdrop: Backdrop,
    scope: CoroutineScope,
    jw: JwApi,
    cache: DailyCache,
    all: JwApi.AllGradesGrouped?,
    loading: Boolean,
    expanded: MutableState<String?>,
    details: MutableState<Map<String, JwApi.GradeDetailEntry>>,
) {
    if (all == null) { if (loading) item { LoadingCard("正在加载成绩…") }; return }
    if (all.terms.isEmpty()) { item { EmptyHintCard("暂无成绩记录") }; return }
    all.terms.forEach { term ->
        val r = all.byTerm[term] ?: return@forEach
        item {
            AhutCard(backdrop, strong = true) {
                AhutText(term, palTextPrimary, 15, FontWeight.ExtraBold)
                Spacer(Modifier.height(4.dp))
                val s = r.summary
                // An empty average GPA or score prints "-", and the fail count is appended only
                // when it is above zero.
                AhutText("${s.totalCount} 门 · 学分 ${s.totalCredit} · 绩点 ${s.avgGpa.ifEmpty { "-" }} · 均分 ${s.avgScore.ifEmpty { "-" }}" +
                    if (s.failCount > 0) " · 不及格 ${s.failCount}" else "", palTextHelper, 12)
            }
        }
        // Each grade's detailKey identifies it for both the expansion state and its stored
        // details.
        items(r.grades) { g ->
            val key = jw.detailKey(g.xs0101id, g.jx0404id, g.cj0708id)
            AhutCard(backdrop, Modifier.clickable {
                // Toggle: clicking the open row closes it, and clicking any other row opens that
                // one instead.
                expanded.value = if (expanded.value == key) null else key
                // Details load only when a row opens and its key is not yet in the map, so an
                // entry already stored, even a failed one, is not fetched again. With no xs0101id
                // no request is made; an empty entry is stored instead, which renders as 暂无成绩分项.
                if (expanded.value == key && key !in details.value) {
                    if (g.xs0101id != null) scope.launch { loadDetail(jw, cache, g, key, details) }
                    else details.value = details.value + (key to JwApi.GradeDetailEntry(emptyList(), null))
                }
            }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AhutText(g.courseName, palTextPrimary, 14, FontWeight.Bold, Modifier.weight(1f))
                    // An empty score shows 未出分 in the helper colour, because gradeLevel returns
                    // None for it.
                    AhutText(g.score.ifEmpty { "未出分" }, levelColor(gradeLevel(g.score)), 15, FontWeight.ExtraBold)
                }
                // Blank fields drop out; credit and GPA always appear, because their labels make
                // the text non-blank.
                AhutText(listOf("学分 ${g.credit}", "绩点 ${g.gpa}", g.courseAttr, g.examNature, g.groupName).filter { it.isNotBlank() }.joinToString(" · "), palTextHelper, 11)
                if (expanded.value == key) {
                    Spacer(Modifier.height(6.dp))
                    val d = details.value[key]
                    // No entry yet means loadDetail is still running for this key.
                    when {
                        d == null -> AhutText("正在加载成绩分项…", palTextHelper, 12)
                        d.error != null -> AhutText("分项加载失败：${d.error}", palDanger, 12)
                        d.items.isEmpty() -> AhutText("暂无成绩分项", palTextHelper, 12)
                        else -> d.items.forEach { item ->
                            listOf("平时" to (item.regularScore to item.regularRatio), "期中" to (item.midtermScore to item.midtermRatio),
                                "实验" to (item.labScore to item.labRatio), "期末" to (item.finalScore to item.finalRatio))
                                .filter { it.second.first.isNotEmpty() }
                                .forEach { (name, v) -> AhutText("$name ${v.first}${if (v.second.isNotEmpty()) "（占 ${v.second}）" else ""}", palTextBody, 12) }
                            // Each detail item lists only the components with a non-empty score,
                            // adds the ratio when one is present, and always ends with its total.
                            AhutText("总评 ${item.totalScore}", palTextPrimary, 12, FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Uses the cached detail payload unless it is stale; otherwise it fetches, passing empty strings
 * for missing ids, and caches the result. A failure yields an entry that carries the message and
 * is not written to DailyCache.
 */
private suspend fun loadDetail(jw: JwApi, cache: DailyCache, g: JwApi.Grade, key: String, details: MutableState<Map<String, JwApi.GradeDetailEntry>>) {
    val cached = cache.getDetail(key)?.takeIf { !DailyCache.isStaleAt(it.at) }
    val entry = if (cached != null) JwApi.GradeDetailEntry(JwCacheCodec.decodeGradeDetails(cached.payload), null) else try {
        jw.fetchGradeDetails(g.xs0101id.orEmpty(), g.jx0404id.orEmpty(), g.cj0708id.orEmpty(), g.score).also {
            cache.putDetail(key, JwCacheCodec.encodeGradeDetails(it))
        }.let { JwApi.GradeDetailEntry(it, null) }
    } catch (e: Exception) {
        // The fallback text covers exceptions that have no message.
        JwApi.GradeDetailEntry(emptyList(), e.message ?: "获取失败")
    }
    // The entry goes both into jw.gradeDetailCache and into details; only the latter triggers
    // recomposition.
    jw.gradeDetailCache[key] = entry
    details.value = details.value + (key to entry)
}

private suspend fun loadGrades(
    jw: JwApi, cache: DailyCache, grades: MutableState<JwApi.AllGradesGrouped?>, loading: MutableState<Boolean>,
    error: MutableState<String>, relogin: () -> Unit, force: Boolean,
) {
    // Cached grades are decoded only when nothing is displayed yet, so a forced refresh keeps the
    // current data on screen.
    val cached = cache.get(JwCacheKeys.GRADES)
    if (grades.value == null) cached?.let { JwCacheCodec.decodeGrades(it.payload) }?.let { grades.value = it }
    // Non-forced calls stop here when the cache is fresh. With a stale cache, the cached data
    // stays visible while the fetch runs.
    if (!force && cached != null && !DailyCache.isStaleAt(cached.at)) return
    loading.value = true; error.value = ""
    // The finally block resets loading even after a failure or cancellation.
    try {
        val fresh = jw.fetchAllGradesGrouped()
        grades.value = fresh
        // The cache is written only after a successful fetch, so a failure leaves the previous
        // entry and its timestamp untouched.
        cache.put(JwCacheKeys.GRADES, JwCacheCodec.encodeGrades(fresh))
    } catch (e: Exception) {
        relogin.showLoadFailure(error, e)
    } finally { loading.value = false }
}

/** 本学期考试：考试安排与补考安排按“课程编号-时间”合并。 */
private suspend fun loadExams(
    jw: JwApi, cache: DailyCache, term: String, exams: MutableState<List<JwApi.ExamItem>?>, loading: MutableState<Boolean>,
    error: MutableState<String>, relogin: () -> Unit, force: Boolean,
) {
    // The exam cache key is per term, so each term's freshness is tracked separately.
    val cached = cache.get(JwCacheKeys.exams(term))
    if (exams.value == null) cached?.let { exams.value = JwCacheCodec.decodeExams(it.payload) }
    if (!force && cached != null && !DailyCache.isStaleAt(cached.at)) return
    loading.value = true; error.value = ""
    try {
        // Regular exams come first, and putIfAbsent keeps the first item per "courseCode-examTime"
        // key. An arrangement matching a regular exam's code and time is dropped, but the same
        // course at another time stays. The LinkedHashMap keeps fetch order.
        val merged = linkedMapOf<String, JwApi.ExamItem>()
        (jw.fetchExams(term) + jw.fetchExamArrangements(term)).forEach { merged.putIfAbsent("${it.courseCode}-${it.examTime}", it) }
        exams.value = merged.values.toList()
        cache.put(JwCacheKeys.exams(term), JwCacheCodec.encodeExams(merged.values.toList()))
    } catch (e: Exception) {
        relogin.showLoadFailure(error, e)
    } finally { loading.value = false }
}
