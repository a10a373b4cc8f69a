package com.cyrovio.schedule.compose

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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.core.data.JwApi
import kotlinx.coroutines.launch

/** 实验课表查询页：按学期和周次查询实验课表，结果以课表和列表两种形式展示。 */
@Composable
fun LabScheduleScreen(vm: AppViewModel) {
    val jwApi = vm.repo.jwApi
    val scope = rememberCoroutineScope()
    JwGate(jwApi) { relogin ->
        GlassScreen { backdrop ->
            // 级联选项
            var termOptions by remember { mutableStateOf<List<JwApi.CascadeOption>>(emptyList()) }
            var selectedTerm by remember { mutableStateOf("") }
            var selectedWeek by remember { mutableStateOf("") }
            // 状态机
            var loading by remember { mutableStateOf(true) }
            var querying by remember { mutableStateOf(false) }
            var error by remember { mutableStateOf("") }
            var queried by remember { mutableStateOf(false) }
            var courses by remember { mutableStateOf<List<ScheduleParser.Course>>(emptyList()) }

            // 按学期和周次查询课表
            fun fetch(term: String, week: String, clearError: Boolean) {
                scope.launch {
                    querying = true
                    // Only user selections clear the old error. The first automatic query has
                    // nothing to clear.
                    if (clearError) error = ""
                    try {
                        val html = jwApi.hitPage(
                            jwApi.buildQueryUrl(JwApi.PAGE_LAB_SCHEDULE, term, week),
                            "pkgl/xsktgl/${JwApi.PAGE_LAB_SCHEDULE}"
                        )
                        courses = ScheduleParser.parseQueryResult(html)
                        // An empty parse takes the page's own message as the error. If that
                        // message is empty too, the empty-data hint is shown instead.
                        if (courses.isEmpty()) error = jwApi.queryErrorMessage(html)
                        queried = true
                    } catch (e: JwSessionExpiredException) {
                        // An expired session goes to relogin, not to the error card. Queried and
                        // courses stay as they were.
                        relogin()
                    } catch (e: Exception) {
                        error = e.message ?: "查询失败"
                    } finally {
                        querying = false
                    }
                }
            }

            // The Unit key runs this once, when the screen enters composition.
            LaunchedEffect(Unit) {
                try {
                    termOptions = jwApi.queryApiTerms(JwApi.PAGE_LAB_SCHEDULE)
                    if (termOptions.isNotEmpty()) {
                        selectedTerm = termOptions[0].dm
                        // The first term is queried with an empty week, which means all weeks.
                        fetch(selectedTerm, "", false)
                    }
                } catch (e: JwSessionExpiredException) {
                    relogin()
                } catch (e: Exception) {
                    // If the terms fail to load, the list is empty, no query runs, and the
                    // dropdown shows "无可选学期".
                    termOptions = emptyList()
                } finally {
                    // This is cleared in finally, so the dropdowns replace the spinner even after
                    // a failure or relogin.
                    loading = false
                }
            }

            val weekOptions: List<Pair<String, String>> = remember {
                // The key "" stands for all weeks, and the others are plain numbers, e.g. "3" to
                // "第3周".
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
                    // An empty term is passed as null, so the placeholder text shows.
                    DropdownField(backdrop, "学期", termOptions.map { it.dm to it.dmmc }, selectedTerm.takeIf { it.isNotEmpty() }, { v ->
                        selectedTerm = v
                        fetch(v, selectedWeek, true)
                    }, if (termOptions.isEmpty()) "无可选学期" else "选择学期")
                    DropdownField(backdrop, "周次", weekOptions, selectedWeek, { v ->
                        selectedWeek = v
                        fetch(selectedTerm, v, true)
                    }, "全部")
                    if (error.isNotEmpty()) ErrorCard("查询失败", error) { error = "" }
                    // While a query runs, results are hidden, but an error card above can still
                    // show.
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
