package com.cyrovio.schedule.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.core.data.DailyCache
import com.cyrovio.schedule.core.data.JwApi
import com.cyrovio.schedule.core.data.JwCacheCodec
import com.kyant.backdrop.Backdrop
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// List body of the schedule changes screen: header, cache status, refresh button,
// then the changes, an error card, a loading indicator or an empty card.
internal fun LazyListScope.scheduleChangesList(
    updatedAt: MutableState<Long>,
    backgroundRefreshing: MutableState<Boolean>,
    backgroundHint: MutableState<String>,
    scope: CoroutineScope,
    api: JwApi,
    cache: DailyCache,
    relogin: () -> Unit,
    loading: MutableState<Boolean>,
    items: MutableState<List<JwApi.ScheduleChangeItem>>,
    backdrop: Backdrop,
    error: MutableState<String>,
) {
    item {
        AcademicObsidianActionPills(
                title = "刷新",
                actions = listOf(
                    AcademicObsidianAction(
                        label = "调课",
                        icon = Flame,
                    )
                )
        )
    }
    item { CacheStatusLine(updatedAt.value, backgroundRefreshing.value, backgroundHint.value) }
    item {
        Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
        ) {
            val label = if (loading.value) "加载中…" else "刷新"
            // Keyed only on scope, api, cache and relogin. The state holders are captured as
            // references and read when clicked, so changes to their values need no new lambda.
            val scheduleChangesOnClick = remember(scope, api, cache, relogin) {
                {
                    loadScheduleChanges(
                        scope = scope,
                        backgroundRefreshing = backgroundRefreshing,
                        loading = loading,
                        error = error,
                        api = api,
                        cache = cache,
                        items = items,
                        updatedAt = updatedAt,
                        backgroundHint = backgroundHint,
                        relogin = relogin,
                        silent = false,
                    )
                }
            }
            // Disabled while loading, so no second visible load can be started from here.
            AhutButton(
                    text = label,
                    onClick = scheduleChangesOnClick,
                    style = AhutButtonVariant.Secondary,
                    enabled = !loading.value,
                    baseTint = true,
            )
        }
    }
    // Items take precedence, so an error or a load in progress shows its card only while the list
    // is empty.
    if (items.value.isNotEmpty()) {
        item { ScheduleChangeTipsCard(backdrop) }
        val list = items.value
        items(list) { change -> ScheduleChangeItemContent(change, backdrop) }
    } else if (error.value.isNotEmpty()) {
        item { errorItem(scope, api, cache, relogin, error, backgroundRefreshing, loading, items, updatedAt,
            backgroundHint) }
    } else if (loading.value) {
        item { AhutLoadingIndicator(message = "正在加载调课数据…") }
    } else {
        item {
            EmptyCard(
                    "调课信息",
                    "暂无最新调课通知，或教务系统暂未发布信息",
            )
        }
    }
}

// A silent load keeps the shown data and only reports a failure as a background hint.
internal fun loadScheduleChanges(
        scope: CoroutineScope,
        backgroundRefreshing: MutableState<Boolean>,
        loading: MutableState<Boolean>,
        error: MutableState<String>,
        api: JwApi,
        cache: DailyCache,
        items: MutableState<List<JwApi.ScheduleChangeItem>>,
        updatedAt: MutableState<Long>,
        backgroundHint: MutableState<String>,
        relogin: () -> Unit,
        silent: Boolean,
) {
    // A silent load raises only backgroundRefreshing, so the current list stays visible and the
    // button stays enabled.
    if (silent) backgroundRefreshing.value = true else loading.value = true
    // Only a visible load clears the error. A silent one leaves an existing error card in place.
    if (!silent) error.value = ""
    scope.launch {
        try {
            val list = api.fetchScheduleChanges()
            items.value = list
            // The cache is written only after a successful fetch, and updatedAt takes the value
            // returned by put.
            updatedAt.value = cache.put("schedule_changes", JwCacheCodec.encodeScheduleChanges(list))
            // Clears any hint left by an earlier silent failure.
            backgroundHint.value = ""
        } catch (e: Exception) {
            // A silent failure leaves items and error untouched.
            if (silent) backgroundHint.value = "更新失败，显示上次数据"
            else reportFailure(relogin, error, e)
        } finally {
            // Both flags are reset on success and on failure, whichever one was raised.
            loading.value = false
            backgroundRefreshing.value = false
        }
    }
}
