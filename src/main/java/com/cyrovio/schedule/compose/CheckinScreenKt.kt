/*
 * Decides whether a points-gated feature may run and supplies the dialog and page scaffolding
 * around that check. pointsGate first makes sure the email is bound, using a cached or freshly
 * fetched summary, and only then asks the server to consume points. It turns the outcome into a
 * PointsGate value. EmailRequiredDialog serves the NeedEmail case. PointsPage wraps content in a
 * background and a scroll column, and pointsTypeLabel maps record type strings to display labels.
 */
package com.cyrovio.schedule.compose

import android.app.Application
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.ui.CacheFreshnessRow
import com.cyrovio.schedule.compose.uikit.DsAlertDialog
import com.cyrovio.schedule.compose.uikit.DsDialogAction
import com.cyrovio.schedule.compose.uikit.DsDialogActionRole
import com.cyrovio.schedule.core.data.CachePolicy
import com.cyrovio.schedule.core.data.PointsCacheCodec
import com.cyrovio.schedule.core.data.TimedCache
import com.cyrovio.schedule.core.data.loadCached
import com.cyrovio.schedule.core.network.PointsApi
import com.kyant.backdrop.Backdrop
import com.kyant.backdrop.backdrops.layerBackdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 使用功能前的积分拦截。
 *
 * 流程：
 * 0) 无缓存摘要时先拉取一次；若摘要显示未绑定邮箱，重新拉一次摘要确认 emailBound；
 *    仍为未绑定且账号非无限制 -> NeedEmail
 * 1) 调 consume(feature)
 *    - ok = true           -> Proceed
 *    - 其他失败            -> Blocked(原因)
 */
suspend fun pointsGate(
    pointsApi: PointsApi,
    cached: PointsApi.Summary?,
    feature: String,
): PointsGate {
    // The summary is fetched only when no cached summary is passed in.
    var summary = cached ?: pointsApi.summary()
    // A cached summary may be stale, so an unbound result is checked again; if the refetch fails,
    // the old summary is kept. For example, cached emailBound=false and fresh ok with
    // emailBound=true lets the call go on to consume.
    if (summary.ok && !summary.emailBound) {
        val fresh = pointsApi.summary()
        if (fresh.ok) summary = fresh
    }
    // If the summary is not ok, the email check is skipped and consume is still attempted;
    // unlimited accounts also skip it.
    if (summary.ok && !summary.emailBound && !summary.unlimited) {
        return PointsGate.NeedEmail
    }

    // This is the only call that spends points, and it runs only after the email check passes.
    val consumed = pointsApi.consume(feature)
    return when {
        consumed.ok -> PointsGate.Proceed
        // 服务端未给出原因时使用通用文案
        else -> PointsGate.Blocked(consumed.message.ifEmpty { "积分不足，暂时无法使用该功能" })
    }
}

/**
 * 未绑定邮箱时的引导弹窗：点「立即绑定」回调 onBind，点「暂不绑定」或关闭回调 onDismiss。
 */
@Composable
fun EmailRequiredDialog(
    onBind: () -> Unit,
    onDismiss: () -> Unit,
) {
    DsAlertDialog(
        show = true,
        title = "需先绑定邮箱",
        message = "使用该功能需先绑定邮箱",
        actions = listOf(
            DsDialogAction("暂不绑定", DsDialogActionRole.Neutral, onClick = onDismiss),
            DsDialogAction("立即绑定", DsDialogActionRole.Confirm, onClick = onBind),
        ),
        onDismissRequest = onDismiss,
    )
}

/** 积分页背景 + 滚动容器 */
@Composable
internal fun PointsPage(content: @Composable (Backdrop) -> Unit) {
    val backdrop = LocalAhutBackdrop.current
    val localBackdrop = rememberLayerBackdrop()
    // A backdrop from LocalAhutBackdrop takes priority; the local layer is drawn only when none is
    // provided.
    val glassSource = backdrop ?: localBackdrop
    Box(modifier = Modifier.fillMaxSize()) {
        if (backdrop == null) {
            // Draws BackdropContent into the local layer so the content's glass effects have
            // something to sample.
            Box(modifier = Modifier.fillMaxSize().layerBackdrop(localBackdrop)) {
                BackdropContent()
            }
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            content(glassSource)
        }
    }
}

/** 积分记录类型的中文展示名 */
internal fun pointsTypeLabel(type: String): String = when {
    // The first matching branch wins, so a type containing both "sign" and "email" is shown as
    // 每日签到.
    type.contains("checkin", true) || type.contains("sign", true) -> "每日签到"
    type.contains("email", true) -> "邮箱绑定"
    type.contains("invite", true) -> "邀请奖励"
    type.contains("consume", true) || type.contains("cost", true) -> "消耗"
    // "ad" matches any type containing those two letters, so it is checked after the more specific
    // keywords.
    type.contains("ad", true) -> "广告奖励"
    else -> type.ifEmpty { "记录" }
}

/*
 * Loads and shows the user's points on the check-in screen. Screen state lives in MutableState
 * holders owned by the caller and is read and written through small accessor functions. reload
 * runs one coroutine that loads the summary, then the points logs, then the invite code, each
 * through loadCached under its own cache key and freshness window. It writes each result into the
 * holders as soon as it arrives. invalidatePointsCache drops those same three keys, and the card's
 * refresh action calls it before a forced reload. checkinCardContent draws balance, streak,
 * freshness, the check-in button and any message from the same holders.
 */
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
 * The one-argument accessors read a holder. The two-argument setters write it, so
 * setLoading(loading, true) sets the flag.
 */
private fun getSummary(state: MutableState<PointsApi.Summary?>): PointsApi.Summary? = state.value

private fun getLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getSubmitting(state: MutableState<Boolean>): Boolean = state.value

internal fun setSubmitting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getMessage(state: MutableState<String>): String = state.value

private fun getInviteCode(state: MutableState<String>): String = state.value

private fun getLogs(state: MutableState<List<PointsApi.PointsLog>>): List<PointsApi.PointsLog> = state.value

private fun getLogsLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setLogsLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getInviteInput(state: MutableState<String>): String = state.value

private fun getInviteLoading(state: MutableState<Boolean>): Boolean = state.value

internal fun setInviteLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getPointsUpdatedAt(state: MutableState<Long>): Long = state.value

private fun setPointsUpdatedAt(state: MutableState<Long>, value: Long) {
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
    setLoading(loading, true)
    scope.launch {
        val summaryRes =
            cache.loadCached(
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
                accept = { it.ok },
                errorText = { it.message },
            )
        // The data can be null, and it is stored as null here, so the card falls back to a zero
        // balance and zero streak.
        val summary = summaryRes.data
        setSummary(summaryState, summary)
        setPointsUpdatedAt(summaryUpdatedAt, summaryRes.updatedAt)
        // The model gets the same summary that was just stored, null included.
        model.applyPointsSummary(summary)
        // The loading flag is cleared once the summary is applied, before logs and invite code
        // load, so the main spinner does not wait for them.
        setLoading(loading, false)
        // The message changes only when the summary load reports an error, so an earlier message
        // stays on success.
        summaryRes.error?.let { setMessage(message, it) }

        setLogsLoading(logsLoading, true)
        val logsRes =
            cache.loadCached(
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
                accept = { it.ok },
                errorText = { it.message },
            )
        // When the logs load yields no data, the current list is kept instead of being cleared.
        setLogs(logs, logsRes.data?.logs ?: getLogs(logs))
        setLogsLoading(logsLoading, false)

        val invRes =
            cache.loadCached(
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
                fetch = { fetchInviteCode(api) },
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

private fun setSummary(summaryState: MutableState<PointsApi.Summary?>, summary: PointsApi.Summary?) {
    summaryState.value = summary
}

internal fun setMessage(messageState: MutableState<String>, message: String) {
    messageState.value = message
}

private fun setInviteCode(inviteCodeState: MutableState<String>, inviteCode: String) {
    inviteCodeState.value = inviteCode
}

private fun setLogs(logsState: MutableState<List<PointsApi.PointsLog>>, logs: List<PointsApi.PointsLog>) {
    logsState.value = logs
}

// Marks the button busy and clears the message at once, then checks in and reloads (checkinAndReload).
private fun submitCheckin(
    scope: CoroutineScope,
    submitting: MutableState<Boolean>,
    message: MutableState<String>,
    api: PointsApi,
    cache: TimedCache,
    loading: MutableState<Boolean>,
    model: AppViewModel,
    summaryState: MutableState<PointsApi.Summary?>,
    summaryUpdatedAt: MutableState<Long>,
    logsLoading: MutableState<Boolean>,
    logs: MutableState<List<PointsApi.PointsLog>>,
    inviteCode: MutableState<String>,
) {
    setSubmitting(submitting, true)
    setMessage(message, "")
    scope.launch {
        checkinAndReload(api, message, submitting, cache, scope, loading, model, summaryState, summaryUpdatedAt, logsLoading, logs, inviteCode)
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
internal fun ColumnScope.checkinCardContent(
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

/*
 * Loads the points summary and invite code through a timed cache into Compose state, clears those
 * cache entries, and saves a picked avatar image into app storage. The small read and write
 * helpers each wrap one MutableState. reloadProfile raises the loading flag, then in one coroutine
 * loads the summary, publishes it to state and the view model, lowers the flag, and only
 * afterwards loads the invite code. invalidatePointsCache drops the entries stored under the same
 * cache keys that the loads use.
 */
private fun readSummary(state: MutableState<PointsApi.Summary?>): PointsApi.Summary? = state.value

private fun readLoading(state: MutableState<Boolean>): Boolean = state.value

private fun writeLoading(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun readMessage(state: MutableState<String>): String = state.value

private fun readErrorShown(state: MutableState<Boolean>): Boolean = state.value

private fun writeErrorShown(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun readResultDialog(state: MutableState<Boolean>): Boolean = state.value

private fun writeResultDialog(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun readErrorMessage(state: MutableState<String>): String = state.value

private fun readInviteCode(state: MutableState<String>): String = state.value

private fun readPointsUpdatedAt(state: MutableState<Long>): Long = state.value

private fun writePointsUpdatedAt(state: MutableState<Long>, v: Long) { state.value = v }

private fun readDialogAvatarPath(state: MutableState<String>): String = state.value

private fun readInviteInput(state: MutableState<String>): String = state.value

private fun readLogsLoading(state: MutableState<Boolean>): Boolean = state.value

private fun writeLogsLoading(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun readLogsUpdatedAt(state: MutableState<Long>): Long = state.value

private fun writeLogsUpdatedAt(state: MutableState<Long>, v: Long) { state.value = v }

private fun readLastCheckinAt(state: MutableState<Long>): Long = state.value

private fun writeLastCheckinAt(state: MutableState<Long>, v: Long) { state.value = v }

private fun readInviteBusy(state: MutableState<Boolean>): Boolean = state.value

private fun writeInviteBusy(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun readInviteDialog(state: MutableState<Boolean>): Boolean = state.value

private fun writeInviteDialog(state: MutableState<Boolean>, v: Boolean) { state.value = v }

/**
 * With force false, the summary uses a ten-minute cache policy and the invite code a 24 *
 * 60 = 1440-minute one. With force true, both use CachePolicy.Always instead.
 */
internal fun reloadProfile(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    cache: TimedCache,
    model: AppViewModel,
    api: PointsApi,
    summaryState: MutableState<PointsApi.Summary?>,
    pointsUpdatedAt: MutableState<Long>,
    inviteCode: MutableState<String>,
    force: Boolean = false,
) {
    writeLoading(loading, true)
    scope.launch {
        // Entries are stored under "points_summary" through PointsCacheCodec. A loaded value's ok
        // flag is what marks it a success, and its message is what serves as the failure text.
        val summaryLoad = cache.loadCached(
            key = "points_summary",
            policy = if (force) CachePolicy.Always else CachePolicy.Minutes(10),
            decode = { raw -> PointsCacheCodec.decodeSummary(raw) },
            fetch = { fetchSummary(api) },
            encode = { value -> PointsCacheCodec.encodeSummary(value) },
            accept = { value -> value.ok },
            errorText = { value -> value.message },
        )
        writeSummary(summaryState, summaryLoad.data)
        writePointsUpdatedAt(pointsUpdatedAt, summaryLoad.updatedAt)
        model.applyPointsSummary(summaryLoad.data)
        // The loading flag is lowered here, before the invite-code load starts, so it tracks only
        // the summary. The invite code then fills in later without a spinner.
        writeLoading(loading, false)
        // The invite code is cached as its raw string, since decode and encode both return their
        // input unchanged.
        val inviteLoad = cache.loadCached(
            key = "points_invite_code",
            policy = if (force) CachePolicy.Always else CachePolicy.Minutes(24 * 60),
            decode = { raw -> raw },
            fetch = { fetchInviteCode(api) },
            encode = { value -> value },
        )
        val code = inviteLoad.data
        // An empty cached/fetched code falls back to the one carried in the summary.
        if (code.isNullOrEmpty()) {
            // The fallback reads summaryLoad.data from the load above. If that summary is also
            // null, the invite code becomes the empty string.
            writeInviteCode(inviteCode, summaryLoad.data?.inviteCode.orEmpty())
        } else {
            writeInviteCode(inviteCode, code)
        }
    }
}

private fun readAvatarPath(state: MutableState<String>): String = state.value

private fun writeAvatarPath(state: MutableState<String>, v: String) { state.value = v }

private fun writeSummary(state: MutableState<PointsApi.Summary?>, v: PointsApi.Summary?) { state.value = v }

private fun writeInviteCode(state: MutableState<String>, v: String) { state.value = v }

private fun ColumnScope.avatarPicked(
    avatarPath: MutableState<String>,
    model: AppViewModel,
    uri: Uri?,
) {
    // A null Uri arrives when nothing was picked. It returns early, leaving the current avatar
    // path and preference unchanged.
    if (uri == null) return
    // runCatching swallows any failure from opening or copying the stream. If the failure comes
    // before the writes below, neither the state nor the stored preference changes.
    runCatching {
        val context = model.getApplication<Application>()
        // Every pick writes to the same fixed file in filesDir, so a new avatar overwrites the
        // previous one.
        val outFile = File(context.filesDir, "avatar.png")
        val tmpFile = File(context.filesDir, "avatar.png.tmp")
        context.contentResolver.openInputStream(uri)?.use { input ->
            tmpFile.outputStream().use { output ->
                input.copyTo(output)
            }
            check(tmpFile.renameTo(outFile))
        }
        // The same absolute path goes both to the Compose state and to the "campus_avatar_path"
        // preference.
        writeAvatarPath(avatarPath, outFile.absolutePath)
        model.core.prefs.putString("campus_avatar_path", outFile.absolutePath)
    }
}
