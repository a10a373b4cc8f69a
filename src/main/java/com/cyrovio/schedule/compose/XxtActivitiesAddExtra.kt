/*
 * Adds an extra course for the current student and then updates the UI state.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.network.ApiClient
import com.cyrovio.schedule.core.network.XxtApi
import kotlinx.coroutines.CoroutineScope

internal suspend fun xxtActivitiesAddExtra(
    client: ApiClient,
    base: String,
    input: String,
    currentStudentId: MutableState<String>,
    extraInput: MutableState<String>,
    scope: CoroutineScope,
    extraCourses: MutableState<List<XxtExtraCourse>>,
    activities: MutableState<List<XxtApi.XxtActivity>>,
    activitiesLoading: MutableState<Boolean>,
    activitiesError: MutableState<String?>,
    xxt: XxtApi,
    ipBanNotice: MutableState<String?>,
    extraError: MutableState<String?>,
    extraAdding: MutableState<Boolean>,
) {
        // An empty student id is sent to addExtraCourse as null, not as an empty string.
        val sid = currentStudentId.value.ifEmpty { null }
        // On success, the input is cleared and both the extra-course list and the activity list
        // are reloaded, because both depend on the new course. On failure, the server message is
        // shown, or "补录失败" if that message is empty.
        val (ok, message) = addExtraCourse(client, base, input, sid)
        if (ok) {
            extraInput.value = ""
            fetchXxtExtra(scope, currentStudentId, extraCourses, client, base)
            fetchXxtActivities(scope, currentStudentId, activities, activitiesLoading, activitiesError, xxt, ipBanNotice)
        } else extraError.value = message.ifEmpty { "补录失败" }
        // The adding flag is reset on both the success and the failure path.
        extraAdding.value = false
}
