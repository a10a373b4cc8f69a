/*
 * Finishes an email unbind by reporting the view model's result as a message and an error flag and
 * clearing the busy flag. On success it drops cached points and forces a profile reload into the
 * given states.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState

import com.cyrovio.schedule.core.data.TimedCache
import com.cyrovio.schedule.core.network.PointsApi

import kotlinx.coroutines.CoroutineScope

/**
 * 邮箱解绑：调用 [AppViewModel.unbindEmailSafe] 并把结果写入消息 / 错误状态；
 * 成功后清缓存 + 强制刷积分与邀请码。
 */
internal suspend fun unbindEmailAndReport(
    model: AppViewModel,
    accountStudentId: String,
    messageState: MutableState<String>,
    messageErrorState: MutableState<Boolean>,
    unbindingState: MutableState<Boolean>,
    cache: TimedCache,
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    points: PointsApi,
    pointsState: MutableState<PointsApi.Summary?>,
    pointsUpdatedAtState: MutableState<Long>,
    inviteCodeState: MutableState<String>,
) {
    val result = model.unbindEmailSafe(accountStudentId)
    // An empty message falls back to fixed text chosen by ok.
    messageState.value = result.message.ifEmpty { if (result.ok) "已解绑" else "解绑失败" }
    messageErrorState.value = !result.ok
    // Cleared whatever the outcome, so the unbind control becomes usable again.
    unbindingState.value = false
    // On failure, the cache and profile state are left untouched.
    if (result.ok) {
        invalidatePointsCache(cache)
        reloadProfile(
            scope,
            loadingState,
            cache,
            model,
            points,
            pointsState,
            pointsUpdatedAtState,
            inviteCodeState,
            force = true,
        )
    }
}
