/*
 * Loads and shows the user's points on the check-in screen. Screen state lives in MutableState
 * holders owned by the caller and is read and written through small accessor functions. reload
 * runs one coroutine that loads the summary, then the points logs, then the invite code, each
 * through loadCached under its own cache key and freshness window. It writes each result into the
 * holders as soon as it arrives. invalidatePointsCache drops those same three keys, and the card's
 * refresh action calls it before a forced reload. checkinCardContent draws balance, streak,
 * freshness, the check-in button and any message from the same holders.
 */
package com.cyrovio.schedule.compose

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.ui.CacheFreshnessRow
import com.cyrovio.schedule.core.data.CachePolicy
import com.cyrovio.schedule.core.data.PointsCacheCodec
import com.cyrovio.schedule.core.data.TimedCache
import com.cyrovio.schedule.core.data.loadCached
import com.cyrovio.schedule.core.network.PointsApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This part shows the state helpers of the check-in screen, the points reload routine,
// the cache invalidation and the points card content. Members declared in other parts
// that this part uses:
// private fun setSummary(summaryState: MutableState<PointsApi.Summary?>, summary: PointsApi.Summary?)
// internal fun setMessage(messageState: MutableState<String>, message: String)
// private fun setInviteCode(inviteCodeState: MutableState<String>, inviteCode: String)
// private fun setLogs(logsState: MutableState<List<PointsApi.PointsLog>>, logs: List<PointsApi.PointsLog>)
// private fun submitCheckin(scope, submitting, message, api, cache, loading, model, summaryState,
//     summaryUpdatedAt, logsLoading, logs, inviteCode)
private val PointsCacheKey = "points_summary"

/**
 * Along with PointsCacheKey, these are the three keys that reload reads and writes and that
 * invalidatePointsCache removes, so a new load needs its key in both places.
 */
private val PointsLogsCacheKey = "points_logs"

private val PointsInviteCacheKey = "points_invite_code"

/**
 * The one-argument accessors read a holder. The two-argument ones with the same name write it, so
 * getLoading(loading, true) sets the flag.
 */
private fun getSummary(state: MutableState<PointsApi.Summary?>): PointsApi.Summary? = state.value

private fun getLoading(state: MutableState<Boolean>): Boolean = state.value

private fun getLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getSubmitting(state: MutableState<Boolean>): Boolean = state.value

internal fun getSubmitting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getMessage(state: MutableState<String>): String = state.value

private fun getInviteCode(state: MutableState<String>): String = state.value

private fun getLogs(state: MutableState<List<PointsApi.PointsLog>>): List<PointsApi.PointsLog> = state.value

private fun getLogsLoading(state: MutableState<Boolean>): Boolean = state.value

private fun getLogsLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getInviteInput(state: MutableState<String>): String = state.value

private fun getInviteLoading(state: MutableState<Boolean>): Boolean = state.value

internal fun getInviteLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getPointsUpdatedAt(state: MutableState<Long>): Long = state.value

private fun getPointsUpdatedAt(state: MutableState<Long>, value: Long) {
    state.value = value
}

/**
 * Any holder may be changed by this coroutine after the call returns. With force false, each load
 * may be served from cache within its window. With force true, every load uses CachePolicy.Always.
 */
internal fun reload(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    cache: TimedCache,
    model: AppViewModel,
    api: PointsApi,
    summaryState: MutableState<PointsApi.Summary?>,
    summaryUpdatedAt: MutableState<Long>,
    message: MutableState<String>,
    logsLoading: MutableState<Boolean>,
    logs: MutableState<List<PointsApi.PointsLog>>,
    inviteCode: MutableState<String>,
    force: Boolean = false,
) {
    // The flag is set before launch, so the card reports refreshing right away, even before the
    // coroutine runs.
    getLoading(loading, true)
    scope.launch {
        val summaryRes =
            loadCached(
                cache = cache,
                key = PointsCacheKey,
                policy =
                    if (force) {
                        CachePolicy.Always
                    } else {
                        // A cached summary is accepted for up to 10 minutes when not forced.
                        CachePolicy.Minutes(10)
                    },
                decode = PointsCacheCodec::decodeSummary,
                fetch = { api.summary() },
                encode = PointsCacheCodec::encodeSummary,
                isOk = { it.ok },
                error = { it.message },
            )
        // The data can be null, and it is stored as null here, so the card falls back to a zero
        // balance and zero streak.
        val summary = summaryRes.data
        setSummary(summaryState, summary)
        getPointsUpdatedAt(summaryUpdatedAt, summaryRes.updatedAt)
        // The model gets the same summary that was just stored, null included.
        model.applyPointsSummary(summary)
        // The loading flag is cleared once the summary is applied, before logs and invite code
        // load, so the main spinner does not wait for them.
        getLoading(loading, false)
        // The message changes only when the summary load reports an error, so an earlier message
        // stays on success.
        summaryRes.error?.let { setMessage(message, it) }

        getLogsLoading(logsLoading, true)
        val logsRes =
            loadCached(
                cache = cache,
                key = PointsLogsCacheKey,
                policy =
                    if (force) {
                        CachePolicy.Always
                    } else {
                        // Logs are accepted from cache for up to 30 minutes.
                        CachePolicy.Minutes(30)
                    },
                decode = PointsCacheCodec::decodeLogs,
                fetch = { api.logs() },
                encode = PointsCacheCodec::encodeLogs,
                isOk = { it.ok },
                error = { it.message },
            )
        // When the logs load yields no data, the current list is kept instead of being cleared.
        setLogs(logs, logsRes.data?.logs ?: getLogs(logs))
        getLogsLoading(logsLoading, false)

        val invRes =
            loadCached(
                cache = cache,
                key = PointsInviteCacheKey,
                policy =
                    if (force) {
                        CachePolicy.Always
                    } else {
                        // 24 * 60 = 1440 minutes, so a cached invite code lasts one day. Decode
                        // and encode are identity, so the code is cached as the raw string.
                        CachePolicy.Minutes(24 * 60)
                    },
                decode = { it },
                fetch = { api.inviteCode() },
                encode = { it },
            )
        // The fetched or cached code wins only if it is non-empty. Otherwise the summary's
        // inviteCode is used, then the empty string. For example, an empty data value and a
        // summary code "X" give "X".
        val code =
            invRes.data?.takeIf { it.isNotEmpty() } ?: summary?.inviteCode ?: ""
        setInviteCode(inviteCode, code)
    }
}

/**
 * Clears all three entries, so the next reload cannot be served from any of them.
 */
internal fun invalidatePointsCache(cache: TimedCache) {
    cache.remove(PointsCacheKey)
    cache.remove(PointsLogsCacheKey)
    cache.remove(PointsInviteCacheKey)
}

@Composable
private fun ColumnScope.checkinCardContent(
    cache: TimedCache,
    scope: CoroutineScope,
    api: PointsApi,
    model: AppViewModel,
    loading: MutableState<Boolean>,
    summaryState: MutableState<PointsApi.Summary?>,
    summaryUpdatedAt: MutableState<Long>,
    message: MutableState<String>,
    logsLoading: MutableState<Boolean>,
    logs: MutableState<List<PointsApi.PointsLog>>,
    inviteCode: MutableState<String>,
    submitting: MutableState<Boolean>,
) {
    // The placeholder shows only on a load with no summary yet. During a refresh, an existing
    // summary stays on screen.
    if (getLoading(loading) && getSummary(summaryState) == null) {
        AhutText("加载中…", color = palTextHelper, fontSizeSp = 13)
    } else {
        AhutText("当前积分", color = palTextHelper, fontSizeSp = 11)
        Spacer(Modifier.height(2.dp))
        // An unlimited account shows a fixed label instead of the balance, and a matching note
        // instead of the streak line.
        if (getSummary(summaryState)?.unlimited == true) {
            AhutText(
                "无限金币",
                color = palAccent,
                fontSizeSp = 30,
                fontWeight = FontWeight.ExtraBold,
            )
        } else {
            // A null summary or balance renders as "0".
            AhutText(
                "${getSummary(summaryState)?.balance ?: 0}",
                color = palAccent,
                fontSizeSp = 30,
                fontWeight = FontWeight.ExtraBold,
            )
        }
        Spacer(Modifier.height(4.dp))
        if (getSummary(summaryState)?.unlimited == true) {
            AhutText("无限金币：签到不涨币，用金币的功能也不扣分", color = palTextHelper, fontSizeSp = 12)
        } else {
            // With no summary, this reads as a zero streak and as not checked in today.
            AhutText(
                "连续签到 ${getSummary(summaryState)?.streakDays ?: 0} 天 · ${if (getSummary(summaryState)?.checkedInToday == true) "今日已签到" else "今日未签到"}",
                color = palTextHelper,
                fontSizeSp = 12,
            )
        }
        // The refresh callback clears all three cache entries and then reloads with force = true,
        // so nothing cached is reused.
        CacheFreshnessRow(
            updatedAt = getPointsUpdatedAt(summaryUpdatedAt),
            refreshing = getLoading(loading),
            onRefresh =
                remember(cache, scope, api, model) {
                    {
                        invalidatePointsCache(cache)
                        reload(scope, loading, cache, model, api, summaryState, summaryUpdatedAt, message, logsLoading, logs, inviteCode, force = true)
                    }
                },
        )
        Spacer(Modifier.height(12.dp))
        // Label precedence is already checked in, then submitting, then the default. The button is
        // disabled while submitting or once checked in today.
        AhutButton(
            if (getSummary(summaryState)?.checkedInToday == true) {
                "今天已签到"
            } else if (getSubmitting(submitting)) {
                "签到中…"
            } else {
                "立即签到"
            },
            onClick =
                remember(scope, api, cache, model) {
                    {
                        submitCheckin(scope, submitting, message, api, cache, loading, model, summaryState, summaryUpdatedAt, logsLoading, logs, inviteCode)
                    }
                },
            modifier = Modifier.fillMaxWidth(),
            enabled = !getSubmitting(submitting) && getSummary(summaryState)?.checkedInToday != true,
        )
    }
    // The message row sits outside the loading branch, so it appears even while the placeholder
    // shows.
    if (getMessage(message).length > 0) {
        Spacer(Modifier.height(8.dp))
        AhutText(getMessage(message), color = palAccent, fontSizeSp = 12, fontWeight = FontWeight.Bold)
    }
}
