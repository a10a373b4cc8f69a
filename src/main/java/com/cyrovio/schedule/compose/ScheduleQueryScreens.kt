package com.cyrovio.schedule.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.core.data.ClassroomLogic
import com.cyrovio.schedule.core.data.JwApi
import com.cyrovio.schedule.core.network.ApiException
import com.kyant.backdrop.Backdrop
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 教师 / 教室 / 课程课表查询与空教室查询：先按关键字取候选（单个候选直接选中），再查该学期课表。

private val DAY_NAMES = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")

@Composable
private fun termOptions(vm: AppViewModel): List<Pair<String, String>> = remember {
    val store = vm.repo.semesterStore
    store.listRecentTerms(6).reversed().map { it to store.formatTermLabel(it) }
}

/** 关键字 + 候选 + 查询按钮 + 结果列表，三种课表查询共用。 */
private fun LazyListScope.scheduleSearchBody(
    backdrop: Backdrop,
    terms: List<Pair<String, String>>,
    term: MutableState<String>,
    label: String,
    placeholder: String,
    keyword: MutableState<String>,
    selected: MutableState<JwApi.CascadeOption?>,
    suggestions: MutableState<List<JwApi.CascadeOption>>,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    courses: MutableState<List<JwApi.ImportedCourse>?>,
    onQuery: () -> Unit,
    extra: @Composable () -> Unit = {},
) {
    item {
        DropdownField(backdrop, "学期", terms, term.value, { term.value = it; selected.value = null; courses.value = null }, "选择学期")
    }
    item { extra() }
    item {
        AhutCard(backdrop) {
            // Editing the text drops the chosen option, so suggestions come back for the new text.
            AhutTextField(keyword.value, { keyword.value = it; selected.value = null }, placeholder, Modifier.fillMaxWidth(), label = label)
            suggestions.value.forEach { opt ->
                AhutText(opt.dmmc, palAccent, 13, FontWeight.Medium,
                    Modifier.fillMaxWidth().clickable { selected.value = opt; keyword.value = opt.dmmc; suggestions.value = emptyList() }.padding(vertical = 8.dp))
            }
            Spacer(Modifier.height(8.dp))
            AhutButton(if (loading.value) "查询中…" else "查询课表", onQuery, enabled = !loading.value)
        }
    }
    if (error.value.isNotEmpty()) item { ErrorCard("查询失败", error.value) }
    val list = courses.value
    when {
        loading.value -> item { LoadingCard("查询中…") }
        list == null -> Unit
        list.isEmpty() -> item { EmptyHintCard("该学期暂无课表数据") }
        else -> {
            item { AhutSectionTitle("共 ${list.size} 门课程") }
            items(list.sortedWith(compareBy({ it.day }, { it.startSection }))) { QueryCourseCard(backdrop, it) }
        }
    }
}

/** 查询前校验：未输入关键字、或有多个候选未选时拒绝。 */
private fun runScheduleQuery(
    scope: CoroutineScope,
    what: String,
    keyword: MutableState<String>,
    selected: MutableState<JwApi.CascadeOption?>,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    courses: MutableState<List<JwApi.ImportedCourse>?>,
    relogin: () -> Unit,
    fetch: suspend (JwApi.CascadeOption) -> List<JwApi.ImportedCourse>,
) {
    val sel = selected.value
    if (sel == null) {
        error.value = if (keyword.value.isBlank()) "请输入$what" else "请从候选中选择$what"
        return
    }
    loading.value = true; error.value = ""
    scope.launch {
        try { courses.value = fetch(sel) } catch (e: Exception) { relogin.showLoadFailure(error, e) } finally { loading.value = false }
    }
}

@Composable
private fun ScheduleQueryScreen(
    vm: AppViewModel,
    title: String,
    what: String,
    placeholder: String,
    search: suspend (JwApi, MutableState<String>, MutableState<JwApi.CascadeOption?>, MutableState<List<JwApi.CascadeOption>>, MutableState<String>) -> Unit,
    fetch: suspend JwApi.(term: String, dm: String) -> List<JwApi.ImportedCourse>,
) {
    val jw = vm.repo.jwApi
    val scope = rememberCoroutineScope()
    JwGate(jw) { relogin ->
        GlassScreen { backdrop ->
            val terms = termOptions(vm)
            val term = remember { mutableStateOf(vm.repo.semesterStore.selectedTerm()) }
            val keyword = remember { mutableStateOf("") }
            val selected = remember { mutableStateOf<JwApi.CascadeOption?>(null) }
            val suggestions = remember { mutableStateOf<List<JwApi.CascadeOption>>(emptyList()) }
            val loading = remember { mutableStateOf(false) }
            val error = remember { mutableStateOf("") }
            val courses = remember { mutableStateOf<List<JwApi.ImportedCourse>?>(null) }
            // Restarted on every keystroke, so the debounce inside the search drops stale queries.
            LaunchedEffect(keyword.value, selected.value, term.value) { search(jw, keyword, selected, suggestions, term) }
            LazyColumn(Modifier.fillMaxSize().padding(bottom = 24.dp)) {
                item { AhutSectionTitle(title) }
                scheduleSearchBody(backdrop, terms, term, what, placeholder, keyword, selected, suggestions, loading, error, courses, {
                    runScheduleQuery(scope, what, keyword, selected, loading, error, courses, relogin) { jw.fetch(term.value, it.dm) }
                })
            }
        }
    }
}

@Composable
fun TeacherScheduleScreen(vm: AppViewModel) =
    ScheduleQueryScreen(vm, "教师课表查询", "教师", "输入教师姓名", ::searchTeachers) { t, dm -> fetchTeacherSchedule(t, dm) }

@Composable
fun CourseScheduleScreen(vm: AppViewModel) =
    ScheduleQueryScreen(vm, "课程课表查询", "课程", "输入课程名称或编号", ::searchCourseSuggestions) { t, dm -> fetchCourseSchedule(t, dm) }

/** 教室课表：可先选校区、教学楼缩小候选。 */
@Composable
fun ClassroomScheduleScreen(vm: AppViewModel) {
    val jw = vm.repo.jwApi
    val scope = rememberCoroutineScope()
    JwGate(jw) { relogin ->
        GlassScreen { backdrop ->
            val terms = termOptions(vm)
            val term = remember { mutableStateOf(vm.repo.semesterStore.selectedTerm()) }
            val campuses = remember { mutableStateOf<List<JwApi.CascadeOption>>(emptyList()) }
            val campus = remember { mutableStateOf<JwApi.CascadeOption?>(null) }
            val buildings = remember { mutableStateOf<List<JwApi.CascadeOption>>(emptyList()) }
            val building = remember { mutableStateOf<JwApi.CascadeOption?>(null) }
            val keyword = remember { mutableStateOf("") }
            val selected = remember { mutableStateOf<JwApi.CascadeOption?>(null) }
            val suggestions = remember { mutableStateOf<List<JwApi.CascadeOption>>(emptyList()) }
            val loading = remember { mutableStateOf(false) }
            val error = remember { mutableStateOf("") }
            val courses = remember { mutableStateOf<List<JwApi.ImportedCourse>?>(null) }
            LaunchedEffect(Unit) { ClassroomCampusLoader(jw, campuses, campus, buildings, relogin, error)() }
            LaunchedEffect(keyword.value, selected.value, term.value, campus.value, building.value) {
                ClassroomKeywordSearch(jw, keyword, selected, suggestions, term, campus, building)()
            }
            LazyColumn(Modifier.fillMaxSize().padding(bottom = 24.dp)) {
                item { AhutSectionTitle("教室课表查询") }
                scheduleSearchBody(backdrop, terms, term, "教室", "输入教室名称，如 教一101", keyword, selected, suggestions, loading, error, courses, {
                    runScheduleQuery(scope, "教室", keyword, selected, loading, error, courses, relogin) { jw.fetchClassroomSchedule(term.value, it.dm) }
                }) {
                    DropdownField(backdrop, "校区", campuses.value.map { it.dm to it.dmmc }, campus.value?.dm.orEmpty(), { dm ->
                        campus.value = campuses.value.firstOrNull { it.dm == dm }
                        building.value = null
                        scope.launch { ClassroomBuildingLoader(jw, campus, buildings, relogin, error)() }
                    }, "全部校区")
                    DropdownField(backdrop, "教学楼", buildings.value.map { it.dm to it.dmmc }, building.value?.dm.orEmpty(), { dm ->
                        building.value = buildings.value.firstOrNull { it.dm == dm }
                    }, "全部教学楼")
                }
            }
        }
    }
}

/** 空教室：校区 → 教学楼 → 周次、星期、节次，查出所选节次整段空闲的教室。 */
@Composable
fun EmptyClassroomScreen(vm: AppViewModel) {
    val jw = vm.repo.jwApi
    val scope = rememberCoroutineScope()
    JwGate(jw) { relogin ->
        GlassScreen { backdrop ->
            val store = vm.repo.semesterStore
            val term = remember { store.selectedTerm() }
            val fallback = remember { ClassroomLogic.CAMPUS_BUILDINGS.mapIndexed { i, s -> JwApi.CascadeOption("${i + 1}", s.name) } }
            val campusError = remember { mutableStateOf("") }
            val campuses = remember { mutableStateOf<List<JwApi.CascadeOption>>(emptyList()) }
            val campus = remember { mutableStateOf<JwApi.CascadeOption?>(null) }
            val buildings = remember { mutableStateOf<List<JwApi.CascadeOption>>(emptyList()) }
            val building = remember { mutableStateOf<JwApi.CascadeOption?>(null) }
            val week = remember { mutableStateOf((store.effectiveCurrentWeekNumber(term) ?: 1).coerceAtLeast(1).toString()) }
            val weekday = remember { mutableStateOf(LocalDate.now().dayOfWeek.value.toString()) }
            val chunks = remember { mutableStateOf(ClassroomLogic.DEFAULT_CHUNKS) }
            val loading = remember { mutableStateOf(false) }
            val error = remember { mutableStateOf("") }
            val result = remember { mutableStateOf<List<ClassroomLogic.EmptyClassroomResult>?>(null) }
            val loadOptions: suspend () -> Unit = { loadEmptyClassroomOptions(jw, fallback, campusError, campuses, campus, buildings, building) }
            LaunchedEffect(Unit) { loadOptions() }
            LazyColumn(Modifier.fillMaxSize().padding(bottom = 24.dp)) {
                item { AhutSectionTitle("空教室查询") }
                if (campusError.value.isNotEmpty()) item { ErrorCard("加载失败", campusError.value) { scope.launch { loadOptions() } } }
                item {
                    DropdownField(backdrop, "校区", campuses.value.map { it.dm to it.dmmc }, campus.value?.dm.orEmpty(), { dm ->
                        campus.value = campuses.value.firstOrNull { it.dm == dm }
                        building.value = null; campusError.value = ""
                        scope.launch { loadEmptyClassroomBuildings(jw, campus.value?.dmmc ?: dm, campus, buildings, campusError) }
                    }, "选择校区")
                    DropdownField(backdrop, "教学楼", buildings.value.map { it.dm to it.dmmc }, building.value?.dm.orEmpty(), { dm ->
                        building.value = buildings.value.firstOrNull { it.dm == dm }
                    }, "选择教学楼")
                    DropdownField(backdrop, "周次", (1..store.totalWeeks(term).coerceAtLeast(1)).map { "$it" to "第${it}周" }, week.value, { week.value = it })
                    DropdownField(backdrop, "星期", DAY_NAMES.mapIndexed { i, d -> "${i + 1}" to d }, weekday.value, { weekday.value = it })
                }
                item {
                    AhutCard(backdrop) {
                        AhutText("节次：${ClassroomLogic.describeChunks(chunks.value)}", palTextPrimary, 13, FontWeight.Bold)
                        Spacer(Modifier.height(8.dp))
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            ClassroomLogic.PERIOD_OPTIONS.forEach { (value, label, keys) ->
                                // A chip is on when all its chunks are chosen; tapping toggles them together.
                                val on = chunks.value.containsAll(keys)
                                ActionChip(label, on) { chunks.value = if (on) chunks.value - keys.toSet() else (chunks.value + keys).distinct() }
                            }
                        }
                        Spacer(Modifier.height(10.dp))
                        AhutButton(if (loading.value) "查询中…" else "查询空教室", {
                            val c = campus.value; val b = building.value
                            if (c == null || b == null) { error.value = "请选择校区和教学楼"; return@AhutButton }
                            loading.value = true; error.value = ""
                            scope.launch {
                                try {
                                    result.value = ClassroomLogic.queryEmptyClassrooms(jw, ClassroomLogic.EmptyClassroomRequest(
                                        term, c.dm, b.dm, b.dmmc, week.value.toInt(), weekday.value.toInt(), chunks.value))
                                } catch (e: IllegalArgumentException) {
                                    error.value = e.message ?: "请至少选择一个节次"
                                } catch (e: Exception) {
                                    relogin.showLoadFailure(error, e)
                                } finally { loading.value = false }
                            }
                        }, enabled = !loading.value)
                    }
                }
                if (error.value.isNotEmpty()) item { ErrorCard("查询失败", error.value) }
                val list = result.value
                when {
                    loading.value -> item { LoadingCard("查询中…") }
                    list == null -> Unit
                    list.isEmpty() -> item { EmptyHintCard("所选节次没有空教室") }
                    else -> {
                        item { AhutSectionTitle("空闲教室 ${list.size} 间") }
                        list.groupBy { it.floor }.forEach { (floor, rooms) ->
                            item {
                                AhutCard(backdrop) {
                                    AhutText("${rooms.first().building} · ${floor}层", palTextHelper, 12, FontWeight.Bold)
                                    Spacer(Modifier.height(6.dp))
                                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                        rooms.forEach { ActionChip(it.name, true) {} }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
