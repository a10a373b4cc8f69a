/*
 * Runs one-click sign-in for the current student, shows the result, clears the refreshing flag and
 * then reloads the activity list.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.network.XxtApi
import kotlinx.coroutines.CoroutineScope

internal suspend fun xxtActivitiesAutoSign(
        api: XxtApi,
        currentStudentId: MutableState<String>,
        message: MutableState<String?>,
        refreshing: MutableState<Boolean>,
        scope: CoroutineScope,
        activities: MutableState<List<XxtApi.XxtActivity>>,
        activitiesLoading: MutableState<Boolean>,
        activitiesError: MutableState<String?>,
        ipBanNotice: MutableState<String?>,
) {
        // An empty student id is passed to autoSign as null.
        val sid = currentStudentId.value.ifEmpty { null }
        val result = api.autoSign(sid)
        // The server message is used when it is present. Only when it is null is a default success
        // or failure text chosen from result.success.
        message.value = result.message ?: if (result.success) "一键签到已完成" else "一键签到失败"
        refreshing.value = false
        // Activities are reloaded whether or not the sign-in succeeded.
        fetchXxtActivities(scope, currentStudentId, activities, activitiesLoading, activitiesError, api, ipBanNotice)
}
