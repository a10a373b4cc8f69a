/*
 * Fills the teaching-progress state from the daily cache first, then decides whether a network
 * load is needed: a visible load when nothing can be shown, a silent one when the shown data is
 * stale.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.data.DailyCache
import com.cyrovio.schedule.core.data.JwApi
import com.cyrovio.schedule.core.data.JwCacheCodec
import kotlinx.coroutines.CoroutineScope

internal suspend fun teachingProgressRefresh(
    vm: AppViewModel,
    cache: DailyCache,
    dataState: MutableState<JwApi.TeachingProgressResult?>,
    updatedAtState: MutableState<Long>,
    scope: CoroutineScope,
    refreshingState: MutableState<Boolean>,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String>,
    jw: JwApi,
    backgroundHintState: MutableState<String>,
    relogin: () -> Unit,
) {
    val app = vm.getApplication<android.app.Application>()
    scheduleJwDailyRefresh(app)
    // A missing entry, or a payload that fails to decode, leaves dataState and updatedAtState
    // unchanged.
    cache.get("teaching_progress")?.let { e ->
        JwCacheCodec.decodeTeachingProgress(e.payload)?.let {
            dataState.value = it
            updatedAtState.value = e.at
        }
    }
    // Checked after the cache read, so a non-null value already in dataState also counts as data
    // to show.
    if (dataState.value == null) {
        teachingProgressLoad(scope, refreshingState, loadingState, errorState, jw, cache, dataState, updatedAtState, backgroundHintState, relogin, silent = false)
    } else if (DailyCache.isStaleAt(updatedAtState.value)) {
        teachingProgressLoad(scope, refreshingState, loadingState, errorState, jw, cache, dataState, updatedAtState, backgroundHintState, relogin, silent = true)
    }
}
