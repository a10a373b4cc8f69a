/*
 * Loads the administrative-class query page and picks a default semester. It also holds the small
 * state setters and getters that the admin-class query functions share. pageLoading is set before
 * the request and cleared in finally, so it resets on success and failure alike.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.data.JwApi
import com.cyrovio.schedule.core.network.ApiException

internal suspend fun loadAdminClassPage(
    api: JwApi,
    pageLoading: MutableState<Boolean>,
    pageData: MutableState<JwApi.AdminClassPageData?>,
    semester: MutableState<String>,
    relogin: () -> Unit,
    queryError: MutableState<String?>
) {
    setAdminPageLoading(pageLoading, true)
    // The default semester is the code of the first listed semester, or an empty string when the
    // page lists none.
    try { val pd = api.fetchAdminClassPage(); setAdminPageData(pageData, pd); setAdminSemester(semester, pd.semesters.firstOrNull()?.dm ?: "") }
    catch (e: Exception) { handleAdminQueryFailure(relogin, queryError, e) }
    finally { setAdminPageLoading(pageLoading, false) }
}

// State readers and writers shared by the admin-class query pieces.
internal fun setAdminPageLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setAdminPageData(state: MutableState<JwApi.AdminClassPageData?>, value: JwApi.AdminClassPageData) { state.value = value }
internal fun setAdminSemester(state: MutableState<String>, value: String) { state.value = value }
internal fun getAdminSemester(state: MutableState<String>): String = state.value
internal fun getAdminDept(state: MutableState<String>): String = state.value
internal fun getAdminGrade(state: MutableState<String>): String = state.value
internal fun getAdminClassKeyword(state: MutableState<String>): String = state.value
internal fun getAdminSelectedClass(state: MutableState<JwApi.CascadeOption?>): JwApi.CascadeOption? = state.value
internal fun setAdminSuggestions(state: MutableState<List<JwApi.CascadeOption>>, value: List<JwApi.CascadeOption>) { state.value = value }
internal fun setAdminCourses(state: MutableState<List<JwApi.ImportedCourse>>, value: List<JwApi.ImportedCourse>) { state.value = value }
internal fun setAdminQueryLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/** A message mentioning login means the session expired: log in again instead of showing it. */
internal fun handleAdminQueryFailure(relogin: () -> Unit, error: MutableState<String?>, e: Exception) {
    // An ApiException supplies its own message. Any other exception, or an ApiException whose
    // message is null, gets a fixed prefix in front of the exception's message.
    val msg = (e as? ApiException)?.message ?: "查询异常：${e.message}"
    if (msg.contains("登录")) relogin() else error.value = msg
}
