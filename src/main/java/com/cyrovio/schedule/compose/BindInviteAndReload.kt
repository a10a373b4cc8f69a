/*
 * Sends the trimmed invite code to PointsApi.bindInvite, shows the server message or a default
 * success or failure text, and clears the binding flag once the call returns. Only a successful
 * bind clears the input, calls invalidatePointsCache and then calls reload with a final argument
 * of true.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.data.TimedCache
import com.cyrovio.schedule.core.network.PointsApi
import kotlinx.coroutines.CoroutineScope

internal suspend fun bindInviteAndReload(
    points: PointsApi,
    inputCode: MutableState<String>,
    message: MutableState<String>,
    bindingInvite: MutableState<Boolean>,
    cache: TimedCache,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    vm: AppViewModel,
    summary: MutableState<PointsApi.Summary?>,
    pointsUpdatedAt: MutableState<Long>,
    logsLoading: MutableState<Boolean>,
    logs: MutableState<List<PointsApi.PointsLog>>,
    inviteCode: MutableState<String>
) {
    // Surrounding whitespace is dropped, so " AB12 " is sent as "AB12".
    val code = inputCode.value.trim()
    val r = points.bindInvite(code)
    message.value = r.message.ifEmpty { if (r.ok) "绑定成功" else "绑定失败" }
    bindingInvite.value = false
    if (r.ok) {
        // On failure the typed code stays in the field so the user can correct it.
        inputCode.value = ""
        invalidatePointsCache(cache)
        reload(
            scope,
            loading,
            cache,
            vm,
            points,
            summary,
            pointsUpdatedAt,
            message,
            logsLoading,
            logs,
            inviteCode,
            true
        )
    }
}
