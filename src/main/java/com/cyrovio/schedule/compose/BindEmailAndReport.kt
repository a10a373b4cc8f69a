/*
 * Finishes an email bind request by calling the view model's bind and turning its result into a
 * user message and an error flag, then clears the busy flag. On success it empties the email, code
 * and sent-to inputs, drops cached points and forces a profile reload that refreshes the summary,
 * update time and invite code.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState

import com.cyrovio.schedule.core.data.TimedCache
import com.cyrovio.schedule.core.network.PointsApi
import com.cyrovio.schedule.core.storage.AppPreferences

import kotlinx.coroutines.CoroutineScope

/**
 * 邮箱换绑：根据响应构造提示文案、写入消息状态，并在成功后清空输入、失效积分缓存、强制拉一次 profile。
 */
internal suspend fun bindEmailAndReport(
    model: AppViewModel,
    mail: String,
    accountStudentId: String,
    code: String,
    prefs: AppPreferences,
    rewardHintKey: String,
    summaryState: MutableState<PointsApi.Summary?>,
    rewardHintShownState: MutableState<Boolean>,
    bound: Boolean,
    messageState: MutableState<String>,
    messageErrorState: MutableState<Boolean>,
    bindingState: MutableState<Boolean>,
    emailInputState: MutableState<String>,
    codeInputState: MutableState<String>,
    codeSentEmailState: MutableState<String>,
    cache: TimedCache,
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    points: PointsApi,
    pointsUpdatedAtState: MutableState<Long>,
    inviteCodeState: MutableState<String>,
) {
    // Read before the bind call; a missing summary counts as not yet rewarded.
    val alreadyRewarded = summaryState.value?.emailBindRewarded == true
    val result = model.bindEmailSafe(mail, accountStudentId, code)
    // 仅在首次获得绑定奖励且尚未提示过时附带积分提示
    val awardedReward = result.ok && result.gained > 0 && !alreadyRewarded && !rewardHintShownState.value
    // For example, if the bind succeeds with gained 5, the reward was not yet given, the hint is
    // unseen and the message is empty, the text becomes 绑定成功（+5 积分）.
    messageState.value = when {
        awardedReward -> {
            val base = result.message.ifEmpty { "绑定成功" }
            "$base（+${result.gained} 积分）"
        }

        // Plain success wording depends on bound: rebind versus first bind.
        result.ok -> result.message.ifEmpty { if (bound) "换绑成功" else "绑定成功" }
        else -> result.message.ifEmpty { "绑定失败" }
    }
    messageErrorState.value = !result.ok
    // Marks the hint as shown both in state and in prefs under rewardHintKey.
    if (awardedReward) {
        rewardHintShownState.value = true
        prefs.putString(rewardHintKey, "1")
    }
    // Cleared on both outcomes, after the message is set.
    bindingState.value = false
    if (result.ok) {
        emailInputState.value = ""
        codeInputState.value = ""
        codeSentEmailState.value = ""
        invalidatePointsCache(cache)
        reloadProfile(
            scope,
            loadingState,
            cache,
            model,
            points,
            summaryState,
            pointsUpdatedAtState,
            inviteCodeState,
            force = true,
        )
    }
}
