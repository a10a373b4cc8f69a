/*
 * Shows schedule changes cache first. A cached payload is decoded into items and updatedAt right
 * away. A network load through loadScheduleChanges runs only when there is no cache (visibly) or
 * the cache is stale (silently). A fresh cache triggers no load.
 */
package com.cyrovio.schedule.compose

import android.content.Context
import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.data.DailyCache
import com.cyrovio.schedule.core.data.JwApi
import com.cyrovio.schedule.core.data.JwCacheCodec
import kotlinx.coroutines.CoroutineScope

internal suspend fun scheduleChangesRefresh(
    vm: AppViewModel,
    cache: DailyCache,
    items: MutableState<List<JwApi.ScheduleChangeItem>>,
    updatedAt: MutableState<Long>,
    scope: CoroutineScope,
    backgroundRefreshing: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    jw: JwApi,
    backgroundHint: MutableState<String>,
    relogin: () -> Unit,
) {
    // 确保每日后台刷新任务已排期。
    scheduleJwDailyRefresh(vm.getApplication<android.app.Application>() as Context)
    val cached = cache.get("schedule_changes")
    // updatedAt must hold cached.at before the staleness check, because isStaleAt reads
    // updatedAt.value.
    if (cached != null) {
        items.value = JwCacheCodec.decodeScheduleChanges(cached.payload)
        updatedAt.value = cached.at
    }
    if (cached == null) {
        loadScheduleChanges(scope, backgroundRefreshing, loading, error, jw, cache, items, updatedAt, backgroundHint, relogin, silent = false)
    } else if (DailyCache.isStaleAt(updatedAt.value)) {
        // 有缓存但已过期：后台静默刷新。
        loadScheduleChanges(scope, backgroundRefreshing, loading, error, jw, cache, items, updatedAt, backgroundHint, relogin, silent = true)
    }
}
