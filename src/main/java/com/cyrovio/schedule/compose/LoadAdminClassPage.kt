package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.data.JwApi

internal suspend fun loadAdminClassPage(
    api: JwApi,
    pageLoading: MutableState<Boolean>,
    pageData: MutableState<JwApi.AdminClassPageData?>,
    semester: MutableState<String>,
    relogin: () -> Unit,
    queryError: MutableState<String?>
) {
    setAdminPageLoading(pageLoading, true)
    // Defaults the semester to the first option's dm, or to an empty string when the page lists no
    // semesters.
    try { val pd = api.fetchAdminClassPage(); setAdminPageData(pageData, pd); setAdminSemester(semester, pd.semesters.firstOrNull()?.dm ?: "") }
    catch (e: Exception) { handleAdminQueryFailure(relogin, queryError, e) }
    finally { setAdminPageLoading(pageLoading, false) }
}
