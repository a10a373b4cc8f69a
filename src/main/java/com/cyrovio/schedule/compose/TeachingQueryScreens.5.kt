package com.cyrovio.schedule.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.core.data.JwApi
import kotlinx.coroutines.launch

@Composable
fun AdminClassScheduleScreen(vm: AppViewModel) {
    val jw = vm.repo.jwApi
    val scope = rememberCoroutineScope()

    JwGate(jw) { relogin ->
        GlassScreen { backdrop ->
            var pageData by remember { mutableStateOf<JwApi.AdminClassPageData?>(null) }
            var selSemester by remember { mutableStateOf("") }
            var selDepartment by remember { mutableStateOf("") }
            var selGrade by remember { mutableStateOf("") }
            var classQuery by remember { mutableStateOf("") }
            var lastQuery by remember { mutableStateOf<String?>(null) }
            var classOptions by remember { mutableStateOf<List<JwApi.CascadeOption>>(emptyList()) }
            var loadingPage by remember { mutableStateOf(false) }
            var loadingQuery by remember { mutableStateOf(false) }
            var error by remember { mutableStateOf("") }
            var courseRows by remember { mutableStateOf<List<JwApi.AdminClassCourseRow>>(emptyList()) }

            LaunchedEffect(Unit) {
                loadingPage = true
                error = ""
                runCatching { jw.adminClassPageData() }
                    .onSuccess { d ->
                        pageData = d
                        // Preselecting the current semester lets the query button be enabled
                        // without user input.
                        selSemester = d.currentSemester
                    }
                    .onFailure {
                        // An expired session goes to relogin instead of showing an error card.
                        if (it is JwApi.JwUnauthorized) relogin() else error = it.message ?: "加载失败"
                    }
                loadingPage = false
            }

            // Reload the matching classes whenever the keyword or the filters change.
            LaunchedEffect(classQuery, selDepartment, selGrade) {
                // Clears the completed-query marker so the "no data" hint stays hidden until a new
                // query finishes.
                lastQuery = null
                classOptions = if (classQuery.isBlank()) {
                    emptyList()
                } else {
                    // A failed lookup is treated as no matches rather than an error, so the
                    // schedule query then falls back to the raw keyword and no relogin is
                    // triggered from here.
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
                    pageData == null -> ErrorCard("加载失败", error.ifEmpty { "无法获取查询页面数据" }, onRetry = { error = "" })
                    else -> {
                        // Non-null here because the branch above handles null.
                        val d = pageData!!
                        DropdownField(
                            backdrop = backdrop,
                            label = "学期",
                            options = d.semesters.map { it.dm to it.dmmc },
                            value = selSemester.takeIf { it.isNotEmpty() },
                            onChange = { selSemester = it },
                            placeholder = "选择学期",
                        )
                        // A department change clears the grade so a stale pairing is never sent,
                        // and resets the marker so the old result isn't labelled as current.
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
                            // Editing the keyword drops the previous rows, since they no longer
                            // match the input.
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
                            AhutPrimaryButton(
                                text = "查询课表",
                                enabled = !loadingQuery && selSemester.isNotBlank(),
                                loading = loadingQuery,
                                onClick = {
                                    loadingQuery = true
                                    error = ""
                                    scope.launch {
                                        runCatching {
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
                                                // Any completed query sets a non-null marker, using
                                                // a placeholder label when the keyword was blank.
                                                lastQuery = classQuery.ifBlank { "全部班级" }
                                            }
                                            .onFailure {
                                                // An expired session goes to relogin; other failures
                                                // show their message, or a fallback text when it is
                                                // null.
                                                if (it is JwApi.JwUnauthorized) relogin() else error = it.message ?: "查询失败"
                                            }
                                        // Runs after both success and failure, so the button is
                                        // always re-enabled.
                                        loadingQuery = false
                                    }
                                },
                            )
                        }
                        if (error.isNotEmpty()) ErrorCard("查询失败", error, onRetry = { error = "" })
                        // Loading takes precedence, so stale rows or hints are hidden while a
                        // query runs.
                        when {
                            loadingQuery -> LoadingCard("查询中…")
                            courseRows.isNotEmpty() -> {
                                QueryCourseTable(backdrop, courseRows)
                                QueryCourseList(backdrop, courseRows)
                            }
                            // The empty hint needs a finished query with no error, so it never
                            // shows before the first search or beside an error card.
                            lastQuery != null && !loadingQuery && error.isEmpty() && courseRows.isEmpty() ->
                                EmptyHintCard("暂无课表数据")
                        }
                    }
                }
            }
        }
    }
}
