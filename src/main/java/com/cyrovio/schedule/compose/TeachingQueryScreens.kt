/*
 * Compose screens for the teaching-query area: a menu that routes to each query page, a lab
 * schedule query and an administrative-class schedule query. Each query screen runs inside JwGate,
 * whose relogin callback is called when JwApi reports an expired session. Each one keeps its
 * selections and results in remembered mutable state and launches requests on a scope tied to the
 * composition. Results are drawn by the shared QueryCourseTable grid, with weekday columns and
 * major-period rows, and by the QueryCourseList cards. The top-level MutableState helpers,
 * handleFetchError and launchFetch run a lab-schedule fetch against state owned by the caller
 * rather than by a composable.
 */
package com.cyrovio.schedule.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsIcon
import com.cyrovio.schedule.compose.uikit.DsIconImage
import com.cyrovio.schedule.core.data.JwApi
import com.cyrovio.schedule.core.network.ApiException
import com.kyant.backdrop.Backdrop
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The order here is the order of the cards on the menu screen. The last field of each entry is the
 * route string passed to vm.navigate when its card is tapped.
 */
private val TqFeatures = listOf(
    TqFeature(DsIcon.School,        "行政班级课表", "查询任意行政班级的课程安排", "admin-class-schedule"),
    TqFeature(DsIcon.FlaskConical,  "实验课表查询", "查询本学期实验课程安排",      "lab-schedule"),
    TqFeature(DsIcon.UserRound,     "教师课表查询", "查询教师上课时间和地点",      "teacher-schedule"),
    TqFeature(DsIcon.Building2,     "教室课表查询", "查询教室课程安排",           "classroom-schedule"),
    TqFeature(DsIcon.BookOpen,      "课程课表查询", "查询课程上课安排",           "course-schedule"),
    TqFeature(DsIcon.CalendarDays,  "调课/停课明细", "查看调课、停课记录及变更详情", "schedule-changes"),
)

/**
 * Index 0 is Monday and index 6 is Sunday: index di maps to course day di + 1, and a day outside
 * 1..7 shows as 第N天 instead of failing.
 */
private val TQ_DAY_NAMES      = listOf("星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日")
/**
 * One label per grid row. sectionToPeriodIndex maps start sections 1-2 to row 0, 3-4 to row 1, and
 * so on up to 9-10 for row 4. A course starting at section 11 gets index (11-1)/2 = 5, which
 * matches no row, so it appears only in the course list and not in the grid.
 */
private val MAJOR_PERIODS     = listOf("第一大节", "第二大节", "第三大节", "第四大节", "第五大节")

// Two consecutive sections form one major period.
private fun sectionToPeriodIndex(startSection: Int): Int = (startSection - 1) / 2

/** 会话失效异常在查询页里的名字。 */
internal typealias JwSessionExpiredException = JwApi.JwUnauthorized

/** 查询页课表（`table#kbtable`）解析；行与导入课程同形。 */
internal object ScheduleParser {
    /**
     * Lets the query screens use the same row type that JwApi produces for imported courses.
     */
    typealias Course = JwApi.ImportedCourse

    /**
     * Delegates entirely to JwApi.parseCourseGrid. LabScheduleScreen stores the result, and an
     * empty result makes it ask JwApi for an error message from the same page.
     */
    fun parseQueryResult(html: String): List<Course> = JwApi.parseCourseGrid(html)
}

/** 主按钮：查询中显示进度文字并禁用。 */
@Composable
private fun AhutPrimaryButton(text: String, enabled: Boolean, loading: Boolean, onClick: () -> Unit) {
    // The loading flag overrides the caller's enabled flag, so tapping again during a running
    // query does nothing even when enabled is true.
    AhutButton(if (loading) "查询中…" else text, onClick, Modifier.padding(top = 10.dp), enabled = enabled && !loading)
}

/** 使用提示：逐条列出 [TqTips]。 */
@Composable
private fun TeachingQueriesTipsContent() {
    // Each tip gets a leading middle dot and is drawn as its own text line with 3dp vertical
    // padding.
    TqTips.forEach { tip -> AhutText("· $tip", palTextBody, 12, modifier = Modifier.padding(vertical = 3.dp)) }
}

/**
 * Read by TeachingQueriesTipsContent for the 使用提示 card at the bottom of the menu screen.
 */
internal val TqTips = listOf(
    "行政班级课表查询需要依次选择院系、年级、专业、班级",
    "实验课表按周展示，可切换不同周次查看",
    "查询结果以课表表格和列表两种形式展示",
    "所有查询均实时从教务系统获取最新数据",
)

/**
 * 教学查询页 / Teaching queries.
 *
 * A scrollable glass screen listing one card per [TqFeature]; tapping a card navigates to the
 * feature's route. A usage-tip card follows the list.
 */
@Composable
fun TeachingQueriesScreen(vm: AppViewModel) {
    // GlassScreen supplies the backdrop, which is passed on to every AhutCard below.
    GlassScreen { backdrop ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            AhutSectionTitle("教学查询")
            // One card per TqFeatures entry, in list order.
            for (feature in TqFeatures) {
                // The click handler sits on the card's modifier, so a tap anywhere on the card
                // navigates to feature.route, not just a tap on the title.
                AhutCard(
                    backdrop = backdrop,
                    modifier = Modifier.clickable { vm.navigate(feature.route) }
                ) {
                    Row(
                        modifier = Modifier,
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A 38dp rounded tile, tinted with the accent colour at 10% alpha, holds
                        // the 20dp icon.
                        Box(
                            modifier = Modifier
                                .size(38.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(palAccent.copy(alpha = 0.1f)),
                            contentAlignment = Alignment.Center
                        ) {
                            DsIconImage(
                                feature.icon,
                                20.dp,
                                palAccent
                            )
                        }
                        Spacer(Modifier.width(12.dp))
                        // weight(1f) gives the title and description all the remaining width,
                        // which pushes the › chevron to the right edge.
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            AhutText(
                                text = feature.title,
                                color = palTextPrimary,
                                fontSize = 14,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(Modifier.height(3.dp))
                            AhutText(
                                text = feature.desc,
                                color = palTextHelper,
                                fontSize = 12
                            )
                        }
                        AhutText(
                            text = "›",
                            color = palTextHelper,
                            fontSize = 20,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
            AhutSectionTitle("使用提示")
            AhutCard(backdrop = backdrop) { TeachingQueriesTipsContent() }
        }
    }
}

/** 实验课表查询页：按学期和周次查询实验课表，结果以课表和列表两种形式展示。 */
@Composable
fun LabScheduleScreen(vm: AppViewModel) {
    // Every request on this screen goes through this JwApi instance, taken from the view model's
    // repository.
    val jwApi = vm.repo.jwApi
    // This scope is tied to the composable, so coroutines started by fetch are cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    // relogin is called both from the term load and from fetch when the session has expired.
    JwGate(jwApi) { relogin ->
        GlassScreen { backdrop ->
            // 级联选项
            var termOptions by remember { mutableStateOf<List<JwApi.CascadeOption>>(emptyList()) }
            // An empty string means no term is chosen. The dropdown then receives null and shows
            // its placeholder.
            var selectedTerm by remember { mutableStateOf("") }
            // An empty string is the 全部 option and is passed to buildQueryUrl as-is.
            var selectedWeek by remember { mutableStateOf("") }
            // 状态机
            var loading by remember { mutableStateOf(true) }
            // Drives the loading card under the dropdowns. Only the newest fetch clears it.
            var querying by remember { mutableStateOf(false) }
            var error by remember { mutableStateOf("") }
            // Set only after a response has been parsed, so the empty-data hint never shows before
            // the first query completes.
            var queried by remember { mutableStateOf(false) }
            var courses by remember { mutableStateOf<List<ScheduleParser.Course>>(emptyList()) }
            // Incremented by every fetch call. Each coroutine compares its captured seq with this
            // value so that responses from superseded requests are ignored.
            var fetchSeq by remember { mutableStateOf(0) }

            // 按学期和周次查询课表
            fun fetch(term: String, week: String, clearError: Boolean) {
                // Example: choosing term A starts seq 1, then choosing week 3 starts seq 2. If seq
                // 1's page arrives last, the check below drops it, and its finally block leaves
                // querying set for seq 2.
                val seq = ++fetchSeq
                scope.launch {
                    querying = true
                    if (clearError) error = ""
                    try {
                        val html = jwApi.hitPage(
                            jwApi.buildQueryUrl(JwApi.PAGE_LAB_SCHEDULE, term, week),
                            "pkgl/xsktgl/${JwApi.PAGE_LAB_SCHEDULE}"
                        )
                        // Returning here still runs the finally block. There seq differs from
                        // fetchSeq as well, so a stale response changes no state.
                        if (seq != fetchSeq) return@launch
                        courses = ScheduleParser.parseQueryResult(html)
                        // When no rows were parsed, JwApi extracts a message from the same page.
                        // If that message is empty, the empty-data hint appears instead of an
                        // error card.
                        if (courses.isEmpty()) error = jwApi.queryErrorMessage(html)
                        queried = true
                    } catch (e: JwSessionExpiredException) {
                        // Session expiry calls relogin even for a superseded request, and no error
                        // text is set.
                        relogin()
                    } catch (e: Exception) {
                        // Other failures set error only for the newest request. A null message
                        // falls back to 查询失败.
                        if (seq == fetchSeq) error = e.message ?: "查询失败"
                    } finally {
                        if (seq == fetchSeq) querying = false
                    }
                }
            }

            // Runs once when the screen enters composition. It loads the terms, selects the first
            // one and immediately queries all weeks of that term.
            LaunchedEffect(Unit) {
                try {
                    termOptions = jwApi.queryApiTerms(JwApi.PAGE_LAB_SCHEDULE)
                    if (termOptions.isNotEmpty()) {
                        selectedTerm = termOptions[0].dm
                        // clearError is false here because nothing can have set error yet.
                        fetch(selectedTerm, "", false)
                    }
                } catch (e: JwSessionExpiredException) {
                    relogin()
                } catch (e: Exception) {
                    // A failed term load leaves the list empty. The term dropdown then shows 无可选学期
                    // and no query is started.
                    termOptions = emptyList()
                } finally {
                    // Cleared in every outcome, so the dropdowns replace the loading card even
                    // after a failure.
                    loading = false
                }
            }

            val weekOptions: List<Pair<String, String>> = remember {
                // Week values are the plain numbers "1" to "22", labelled 第N周, preceded by "" for
                // all weeks.
                listOf("" to "全部") + (1..22).map { it.toString() to "第${it}周" }
            }

            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = 24.dp)
            ) {
                AhutSectionTitle("实验课表查询")
                // 级联选择：学期[周次]
                if (loading) {
                    LoadingCard()
                } else {
                    // Changing the term keeps the chosen week, clears the previous error and
                    // queries again.
                    DropdownField(backdrop, "学期", termOptions.map { it.dm to it.dmmc }, selectedTerm.takeIf { it.isNotEmpty() }, { v ->
                        selectedTerm = v
                        fetch(v, selectedWeek, true)
                    }, if (termOptions.isEmpty()) "无可选学期" else "选择学期")
                    DropdownField(backdrop, "周次", weekOptions, selectedWeek, { v ->
                        selectedWeek = v
                        // Changing the week queries again with the current term, which is the
                        // empty string if no term was ever selected.
                        fetch(selectedTerm, v, true)
                    }, "全部")
                    // Dismissing the card only clears the text and does not retry.
                    if (error.isNotEmpty()) ErrorCard("查询失败", error) { error = "" }
                    // A running query hides earlier results behind the loading card. The empty
                    // hint and the results never show together, because the hint requires the
                    // course list to be empty.
                    if (querying) LoadingCard()
                    else if (queried && courses.isEmpty() && error.isEmpty()) {
                        EmptyHintCard("该学期暂无实验课表数据")
                    } else if (courses.isNotEmpty()) {
                        QueryCourseTable(backdrop, courses); QueryCourseList(backdrop, courses)
                    }
                }
            }
        }
    }
}

// State readers and writers for the lab schedule screen, the error handler, and the launcher that
// fetches the lab schedule.
private fun setErrorMessage(state: MutableState<String>, s: String) {
    // Writing value notifies every composable that read this state, and those composables
    // recompose.
    state.value = s
}

/**
 * Replaces the whole list in one write, so readers see either the old list or the new one.
 */
private fun setImportedCourses(state: MutableState<List<JwApi.ImportedCourse>>, list: List<JwApi.ImportedCourse>) {
    state.value = list
}

/**
 * A plain read of the state. A read made during composition subscribes that composable to later
 * writes.
 */
private fun cascadeOptionsOf(state: MutableState<List<JwApi.CascadeOption>>): List<JwApi.CascadeOption> {
    return state.value
}

private fun semesterOf(state: MutableState<String>): String {
    return state.value
}

private fun weekOf(state: MutableState<String>): String {
    return state.value
}

private fun isRefreshing(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Shared write path for the refresh flag.
 */
private fun setRefreshing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isLoading(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * launchFetch raises this flag through here for course pulls and lowers it after every fetch.
 */
private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun errorMessageOf(state: MutableState<String>): String {
    return state.value
}

private fun isDialogVisible(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setDialogVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun importedCoursesOf(state: MutableState<List<JwApi.ImportedCourse>>): List<JwApi.ImportedCourse> {
    return state.value
}

/**
 * Handles one failed fetch by either calling relogin or showing a message.
 */
internal fun handleFetchError(
    relogin: () -> Unit,
    error: MutableState<String>,
    e: Exception,
) {
    // An ApiException contributes its own message. Any other exception, and an ApiException whose
    // message is null, become 查询异常： followed by the exception's message. For example, an exception
    // with message "timeout" yields 查询异常：timeout.
    val msg = (e as? ApiException)?.message ?: "查询异常：${e.message}"
    // A message mentioning login means the session expired
    if (msg.contains("登录")) {
        // The test is a substring match on the final text. A non-ApiException whose message
        // contains 登录 also leads to relogin, and the error state is left unchanged.
        relogin()
    } else {
        setErrorMessage(error, msg)
    }
}

/**
 * Starts a lab-schedule fetch for one semester and week and returns immediately. The outcome
 * arrives only through the loading, error, dialog and course states, all owned by the caller.
 */
internal fun launchFetch(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    dialog: MutableState<Boolean>,
    api: JwApi,
    coursesState: MutableState<List<JwApi.ImportedCourse>>,
    relogin: () -> Unit,
    semester: String,
    week: String,
    isCoursePull: Boolean,
) {
    // Without a semester nothing happens: no state changes and no request.
    if (semester.isEmpty()) return
    // Only a course pull raises the loading flag, but the finally block below lowers it after
    // every call.
    if (isCoursePull) setLoading(loading, true)
    setErrorMessage(error, "")
    // The dialog is shown before the request starts, and this function does not hide it in any
    // outcome.
    setDialogVisible(dialog, true)
    scope.launch {
        try {
            val queryResult = api.fetchLabSchedule(semester, week)
            // On success the course list is replaced by the response's courses, which may be
            // empty.
            setImportedCourses(coursesState, queryResult.courses)
        } catch (e: Exception) {
            handleFetchError(relogin, error, e)
            // Runs after handleFetchError, so every failure leaves an empty course list, whether
            // it ended in relogin or in an error message.
            setImportedCourses(coursesState, emptyList())
        } finally {
            setLoading(loading, false)
        }
    }
}

/**
 * Administrative-class schedule screen. It loads the semester, department and grade options, looks
 * up matching classes as the user types a keyword, and queries the schedule for the chosen filters
 * when the button is tapped.
 */
@Composable
fun AdminClassScheduleScreen(vm: AppViewModel) {
    val jw = vm.repo.jwApi
    val scope = rememberCoroutineScope()

    JwGate(jw) { relogin ->
        GlassScreen { backdrop ->
            var pageData by remember { mutableStateOf<JwApi.AdminClassPageData?>(null) }
            // Set to the page's current semester once the page data loads. The query button stays
            // disabled while this is blank.
            var selSemester by remember { mutableStateOf("") }
            var selDepartment by remember { mutableStateOf("") }
            var selGrade by remember { mutableStateOf("") }
            var classQuery by remember { mutableStateOf("") }
            // Label of the last successful query. A non-null value is what allows the empty-data
            // hint, and every filter or keyword change resets it to null.
            var lastQuery by remember { mutableStateOf<String?>(null) }
            // Classes matching the current keyword. When exactly one class matches, its name
            // replaces the typed keyword in the schedule query.
            var classOptions by remember { mutableStateOf<List<JwApi.CascadeOption>>(emptyList()) }
            var loadingPage by remember { mutableStateOf(false) }
            var loadingQuery by remember { mutableStateOf(false) }
            var error by remember { mutableStateOf("") }
            var courseRows by remember { mutableStateOf<List<JwApi.AdminClassCourseRow>>(emptyList()) }
            // The retry action increments this to restart the page-data effect below.
            var pageReloadKey by remember { mutableStateOf(0) }

            // Keyed on pageReloadKey, so it runs on first composition and again after each retry.
            LaunchedEffect(pageReloadKey) {
                loadingPage = true
                error = ""
                runCatching { jw.adminClassPageData() }
                    .onSuccess { d ->
                        pageData = d
                        // Pre-selects the current semester and leaves the department and grade
                        // selections as they are.
                        selSemester = d.currentSemester
                    }
                    .onFailure {
                        // An unauthorized response calls relogin without setting a message. Any
                        // other failure keeps pageData null, so the error card with its retry
                        // action appears.
                        if (it is JwApi.JwUnauthorized) relogin() else error = it.message ?: "加载失败"
                    }
                // Reached in both outcomes, because runCatching does not rethrow.
                loadingPage = false
            }

            // Reload the matching classes whenever the keyword or the filters change.
            LaunchedEffect(classQuery, selDepartment, selGrade) {
                // A change to any key restarts this effect and cancels a lookup still running for
                // the old values.
                lastQuery = null
                // A blank keyword sends no request. A failed lookup also yields an empty list, so
                // lookup errors are never shown to the user.
                classOptions = if (classQuery.isBlank()) {
                    emptyList()
                } else {
                    runCatching {
                        jw.adminClassOptions(keyword = classQuery, xy = selDepartment, nj = selGrade)
                    }.getOrDefault(emptyList())
                }
            }

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = 24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                AhutSectionTitle("行政班级课表")

                when {
                    loadingPage -> LoadingCard()
                    // Retry clears the old message and increments the reload key. An empty error
                    // falls back to a generic message.
                    pageData == null -> ErrorCard("加载失败", error.ifEmpty { "无法获取查询页面数据" }, onRetry = { error = ""; pageReloadKey++ })
                    else -> {
                        // The branch above has already handled null, so the non-null assertion
                        // holds here.
                        val d = pageData!!
                        DropdownField(
                            backdrop = backdrop,
                            label = "学期",
                            options = d.semesters.map { it.dm to it.dmmc },
                            value = selSemester.takeIf { it.isNotEmpty() },
                            onChange = { selSemester = it },
                            placeholder = "选择学期",
                        )
                        // Choosing a department also clears the grade. Because the department is
                        // an effect key, class matches are reloaded too.
                        DropdownField(
                            backdrop = backdrop,
                            label = "院系",
                            options = listOf("" to "全部院系") + d.departments.map { it.dm to it.dmmc },
                            value = selDepartment,
                            onChange = {
                                selDepartment = it
                                selGrade = ""
                                lastQuery = null
                            },
                            placeholder = "全部院系",
                        )
                        // "" is the all-grades choice and is sent as an empty nj filter.
                        DropdownField(
                            backdrop = backdrop,
                            label = "年级",
                            options = listOf("" to "全部年级") + d.grades.map { it.dm to it.dmmc },
                            value = selGrade,
                            onChange = {
                                selGrade = it
                                lastQuery = null
                            },
                            placeholder = "全部年级",
                        )
                        AhutCard(backdrop = backdrop) {
                            // Typing clears the previous rows and lastQuery at once, so old rows
                            // never stay under a changed keyword.
                            AhutTextField(
                                value = classQuery,
                                onValueChange = {
                                    classQuery = it
                                    lastQuery = null
                                    courseRows = emptyList()
                                },
                                label = "班级关键字",
                                placeholder = "留空可仅按学期/年级查询",
                            )
                            // Enabled only when a semester is selected and no query is running.
                            AhutPrimaryButton(
                                text = "查询课表",
                                enabled = !loadingQuery && selSemester.isNotBlank(),
                                loading = loadingQuery,
                                onClick = {
                                    loadingQuery = true
                                    error = ""
                                    scope.launch {
                                        runCatching {
                                            // Example: if keyword 计算机 matches exactly one class,
                                            // that option's full name is sent as bjmc. If it
                                            // matches zero or several classes, the keyword itself
                                            // is sent. An empty keyword queries by semester,
                                            // department and grade alone. xn carries the selected
                                            // semester and xqm carries the page's currentTerm.
                                            jw.adminClassSchedule(
                                                bjmc = classOptions.singleOrNull()?.dmmc ?: classQuery,
                                                xn = selSemester,
                                                nj = selGrade,
                                                xy = selDepartment,
                                                xqm = d.currentTerm,
                                            )
                                        }
                                            .onSuccess { resp ->
                                                courseRows = resp.courses
                                                // An empty keyword is recorded as 全部班级, so an empty
                                                // result still shows the hint.
                                                lastQuery = classQuery.ifBlank { "全部班级" }
                                            }
                                            .onFailure {
                                                // courseRows is not cleared on failure, so rows from
                                                // an earlier query stay visible below the error
                                                // card.
                                                if (it is JwApi.JwUnauthorized) relogin() else error = it.message ?: "查询失败"
                                            }
                                        // Runs after both success and failure, which re-enables
                                        // the button.
                                        loadingQuery = false
                                    }
                                },
                            )
                        }
                        if (error.isNotEmpty()) ErrorCard("查询失败", error, onRetry = { error = "" })
                        // The order matters. A running query hides everything; otherwise rows are
                        // shown; otherwise the hint appears, but only after a completed query with
                        // no error.
                        when {
                            loadingQuery -> LoadingCard("查询中…")
                            courseRows.isNotEmpty() -> {
                                QueryCourseTable(backdrop, courseRows)
                                QueryCourseList(backdrop, courseRows)
                            }
                            lastQuery != null && !loadingQuery && error.isEmpty() && courseRows.isEmpty() ->
                                EmptyHintCard("暂无课表数据")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Weekday-by-period grid made of a fixed 72dp label column and seven 104dp day columns. The grid
 * scrolls horizontally when it is wider than the screen.
 */
@Composable
private fun QueryCourseTable(backdrop: Backdrop, courses: List<JwApi.ImportedCourse>) {
    AhutSectionTitle("课表视图")
    AhutCard(backdrop) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            AhutText("共 ${courses.size} 门课程", color = PalAccent, fontSize = 13, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        }
        Spacer(Modifier.height(8.dp))
        // 横向滚动
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
            Column {
                Row {
                    TableTh("节次",72.dp)
                    TQ_DAY_NAMES.forEach { TableTh(it,104.dp) }
                }
                // For each of the five rows, each of the seven cells filters the whole course
                // list. A course lands in the cell whose day and
                // sectionToPeriodIndex(startSection) it matches.
                MAJOR_PERIODS.forEachIndexed { pi, period ->
                    Row(verticalAlignment = Alignment.Top) {
                        Box(Modifier.width(72.dp).heightIn(min = 56.dp).padding(end = 4.dp, top = 4.dp), contentAlignment = Alignment.TopStart) {
                            AhutText(period, color = PalTextPrimary, fontSize = 11, fontWeight = FontWeight.Medium, maxLines = 2)
                        }
                        TQ_DAY_NAMES.indices.forEach { di ->
                            val day = di + 1
                            // Example: a course with day 3 and startSection 5 has period index
                            // (5-1)/2 = 2, so it lands in the 星期三 / 第三大节 cell. Day values outside
                            // 1..7 match no column.
                            val dayCourses = courses.filter { c ->
                                c.day == day && sectionToPeriodIndex(c.startSection) == pi
                            }
                            Box(
                                Modifier
                                    .width(104.dp)
                                    .heightIn(min = 56.dp)
                                    .padding(end = 4.dp, top = 2.dp, bottom = 2.dp),
                                contentAlignment = Alignment.TopStart
                            ) {
                                // Several courses in one cell stack vertically with 4dp gaps, and
                                // the cell grows beyond its 56dp minimum height to fit them.
                                Column {
                                    dayCourses.forEach { c ->
                                        Column(
                                            Modifier
                                                .fillMaxWidth()
                                                .clip(RoundedCornerShape(8.dp))
                                                .background(PalAccent.copy(alpha = 0.1f))
                                                .padding(horizontal = 5.dp, vertical = 3.dp)
                                        ) {
                                            AhutText(c.name, color = PalAccent, fontSize = 11, fontWeight = FontWeight.Bold, maxLines = 2)
                                            // The position and teacher lines are left out when
                                            // empty. Each of the three lines is capped at two text
                                            // lines.
                                            if (c.position.isNotEmpty()) AhutText(c.position, color = PalTextHelper, fontSize = 10, maxLines = 2)
                                            if (c.teacher.isNotEmpty()) AhutText(c.teacher, color = PalTextHelper, fontSize = 10, maxLines = 2)
                                        }
                                        Spacer(Modifier.height(4.dp))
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

/**
 * Header cell of the given width with a tinted rounded background. It is used for the 节次 column
 * and for each weekday.
 */
@Composable
private fun TableTh(text: String, width: Dp) {
    Box(
        Modifier.width(width).clip(RoundedCornerShape(6.dp))
            .background(palAccent.copy(alpha = 0.08f)).padding(vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) { AhutText(text, palTextPrimary, size = 11, weight = FontWeight.Bold) }
}

/**
 * 课程列表：先用一张卡片显示课程总数，再为每门课显示一张卡片，
 * 卡片内是课程名和地点 / 教师 / 时间 / 周次等信息。
 */
@Composable
private fun QueryCourseList(backdrop: Backdrop, list: List<JwApi.ImportedCourse>) {
    AhutSectionTitle("课程列表")
    AhutCard(backdrop) {
        AhutText("共 ${list.size} 门课程", palAccent, size = 13, weight = FontWeight.Bold)
    }
    list.forEach { c ->
        AhutCard(backdrop) {
            // Example: a course with day 2, sections 3 to 4 and weeks 1..16 produces the chips 星期二
            // 第3-4节 and 第1-16周, plus position and teacher chips when those are non-empty.
            AhutText(c.name, palTextPrimary, size = 14, weight = FontWeight.Bold)
            // 点状信息：每项一个小色调胶囊（地点 / 教师 / 时间 / 周次），空项省略。
            val infos = listOfNotNull(
                c.position.takeIf { it.isNotEmpty() },
                c.teacher.takeIf { it.isNotEmpty() },
                "${TQ_DAY_NAMES.getOrElse(c.day - 1) { "第${c.day}天" }} 第${c.startSection}-${c.endSection}节",
                weeksRange(c.weeks).takeIf { it.isNotEmpty() },
            )
            if (infos.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                // FlowRow wraps the chips onto new lines when they do not fit the card width,
                // keeping 6dp gaps both ways.
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    infos.forEach { info ->
                        Box(
                            Modifier.clip(RoundedCornerShape(8.dp))
                                .background(palAccent.copy(alpha = 0.10f))
                                .padding(horizontal = 8.dp, vertical = 3.dp),
                            contentAlignment = Alignment.TopStart,
                        ) { AhutText(info, palAccent, size = 11, weight = FontWeight.Medium) }
                    }
                }
            }
        }
    }
}

/** 取首尾周次，压成 "第X-Y周" 显示；没有周次时返回空串。 */
private fun weeksRange(weeks: List<Int>): String {
    // An empty list returns "", which the caller's takeIf turns into null so the chip is dropped.
    if (weeks.isEmpty()) return ""
    // Uses the list's first and last elements as given, so weeks [1, 3, 5, 7] show as 第1-7周 and
    // the gaps between them are not shown.
    val min = weeks.first(); val max = weeks.last()
    return "第$min-${max}周"
}

/**
 * Replaces the stored option list in one write.
 */
private fun setLabOptions(labOpts: MutableState<List<JwApi.CascadeOption>>, it: List<JwApi.CascadeOption>) {
    labOpts.value = it
}

internal fun setLabName(labName: MutableState<String>, it: String) {
    labName.value = it
}

private fun setLabNo(labNo: MutableState<String>, it: String) {
    labNo.value = it
}

private fun setLabWeek(labWeek: MutableState<String>, it: String) {
    labWeek.value = it
}

private fun setLabCourses(labList: MutableState<List<JwApi.ImportedCourse>>, it: List<JwApi.ImportedCourse>) {
    labList.value = it
}

/**
 * Stores the loaded page data. Readers of this state recompose on the write.
 */
internal fun setPageData(pageData: MutableState<JwApi.AdminClassPageData>, it: JwApi.AdminClassPageData) {
    pageData.value = it
}

internal fun setSelectedTerm(selectedTerm: MutableState<String>, it: String) {
    selectedTerm.value = it
}

private fun setSelectedDim(selectedDim: MutableState<String>, it: String) {
    selectedDim.value = it
}

/**
 * Writes the given string into selectedCollege.
 */
private fun AdminClassScheduleScreenLambda011(selectedCollege: MutableState<String>, it: String) {
    selectedCollege.value = it
}

/**
 * Writes the given string into selectedCollege, exactly as AdminClassScheduleScreenLambda011 does.
 */
private fun AdminClassScheduleScreenLambda014(selectedCollege: MutableState<String>, it: String) {
    selectedCollege.value = it
}

private fun setSelectedMajor(selectedMajor: MutableState<JwApi.CascadeOption>, it: JwApi.CascadeOption) {
    selectedMajor.value = it
}

/**
 * Replaces the class options in one write.
 */
internal fun setClassOptions(classOpts: MutableState<List<JwApi.CascadeOption>>, it: List<JwApi.CascadeOption>) {
    classOpts.value = it
}

private fun setSelectedClass(selectedClass: MutableState<String>, it: String) {
    selectedClass.value = it
}

/**
 * Replaces the class course list in one write.
 */
internal fun setClassCourses(classList: MutableState<List<JwApi.ImportedCourse>>, it: List<JwApi.ImportedCourse>) {
    classList.value = it
}
