package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.data.JwApi
import com.cyrovio.schedule.core.network.ApiException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State readers and writers for the lab schedule screen, the error handler, and the launcher that
// fetches the lab schedule.
// Members used here that other parts of this file declare:
//   private fun setErrorMessage(state: MutableState<String>, s: String)
//   private fun setImportedCourses(state: MutableState<List<JwApi.ImportedCourse>>, list: List<JwApi.ImportedCourse>)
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

private fun setRefreshing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isLoading(state: MutableState<Boolean>): Boolean {
    return state.value
}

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

private fun handleFetchError(
    relogin: () -> Unit,
    error: MutableState<String>,
    e: Exception,
) {
    // ApiException messages are shown as they are; any other exception, or an ApiException with a
    // null message, gets the query-failure prefix.
    val msg = (e as? ApiException)?.message ?: "查询异常：${e.message}"
    // A message mentioning login means the session expired
    if (msg.contains("登录")) {
        relogin()
    } else {
        setErrorMessage(error, msg)
    }
}

private fun launchFetch(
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
    // Without a semester nothing is touched: no spinner, no dialog, and the old error stays.
    if (semester.isEmpty()) return
    if (isCoursePull) setLoading(loading, true)
    // Clears the previous error so a stale message doesn't show beside new results.
    setErrorMessage(error, "")
    setDialogVisible(dialog, true)
    scope.launch {
        try {
            val queryResult = api.fetchLabSchedule(semester, week)
            setImportedCourses(coursesState, queryResult.courses)
        } catch (e: Exception) {
            handleFetchError(relogin, error, e)
            // Empties the list on failure so courses from an earlier query aren't shown as
            // current.
            setImportedCourses(coursesState, emptyList())
        } finally {
            // Always clears loading, even when this call didn't set it; the dialog stays open.
            setLoading(loading, false)
        }
    }
}
