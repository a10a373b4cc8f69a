/*
 * Checks in through PointsApi.checkin, writes a result message and clears the checking-in flag.
 * Unlike invite binding, it then calls invalidatePointsCache and reload with a final argument of
 * true whether or not the check-in succeeded.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.data.TimedCache
import com.cyrovio.schedule.core.network.PointsApi
import kotlinx.coroutines.CoroutineScope

internal suspend fun checkinAndReload(
    points: PointsApi,
    message: MutableState<String>,
    checkingIn: MutableState<Boolean>,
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
    val r = points.checkin()
    // A streak note is added only when streakDays > 0: gained 5 with streakDays 3 shows both
    // numbers, while streakDays 0 shows just the gain.
    message.value = if (r.ok) {
        "签到成功，+${r.gained} 积分${if (r.streakDays > 0) "（连续 ${r.streakDays} 天）" else ""}"
    } else r.message.ifEmpty { "签到失败" }
    checkingIn.value = false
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
