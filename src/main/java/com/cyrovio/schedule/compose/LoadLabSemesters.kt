/*
 * Loads the lab-course semester list and selects the first semester. When one exists, it starts a
 * course query for that semester through launchFetch on the given scope. pageLoading is raised
 * before the semester request and cleared in finally. Errors go to handleFetchError together with
 * relogin and the error state.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.data.JwApi
import kotlinx.coroutines.CoroutineScope

internal suspend fun loadLabSemesters(
    api: JwApi,
    pageLoading: MutableState<Boolean>,
    semesters: MutableState<List<JwApi.CascadeOption>>,
    semester: MutableState<String>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    hasQueried: MutableState<Boolean>,
    courses: MutableState<List<JwApi.ImportedCourse>>,
    relogin: () -> Unit
) {
    setLabPageLoading(pageLoading, true)
    try {
        setLabSemesters(semesters, api.fetchLabSemesters())
        // The value is read back from the state just written, and an empty list gives an empty
        // string.
        val firstSem = getLabSemesters(semesters).firstOrNull()?.dm ?: ""
        setLabSemester(semester, firstSem)
        // With no semester, no course query is started and the course state is left unchanged.
        if (firstSem.isNotEmpty()) {
            launchFetch(
                scope, loading, error, hasQueried, api,
                courses, relogin, firstSem, "", true
            )
        }
    } catch (e: Exception) {
        handleFetchError(relogin, error, e)
    } finally {
        setLabPageLoading(pageLoading, false)
    }
}

private fun setLabPageLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setLabSemesters(state: MutableState<List<JwApi.CascadeOption>>, value: List<JwApi.CascadeOption>) { state.value = value }
private fun getLabSemesters(state: MutableState<List<JwApi.CascadeOption>>): List<JwApi.CascadeOption> = state.value
private fun setLabSemester(state: MutableState<String>, value: String) { state.value = value }
