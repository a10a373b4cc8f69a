/*
 * Fills the training plan state from the daily cache, then reloads through loadTrainingPlan when
 * needed. A cache entry that decodes sets both data and timestamp. A missing or undecodable entry
 * leaves both states untouched.
 */
package com.cyrovio.schedule.compose

import android.app.Application

import androidx.compose.runtime.MutableState

import com.cyrovio.schedule.core.data.DailyCache
import com.cyrovio.schedule.core.data.JwApi
import com.cyrovio.schedule.core.data.JwCacheCodec

import kotlinx.coroutines.CoroutineScope

// 培养计划:先读缓存,再按需刷新

internal fun refreshTrainingPlanCache(
    vm: AppViewModel,
    cache: DailyCache,
    dataState: MutableState<JwApi.TrainingPlanResult?>,
    updatedAtState: MutableState<Long>,
    scope: CoroutineScope,
    backgroundRefreshingState: MutableState<Boolean>,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String>,
    jw: JwApi,
    backgroundHintState: MutableState<String>,
    relogin: () -> Unit,
) {
    // This runs on every call, before the cache read.
    scheduleJwDailyRefresh(vm.getApplication<Application>())
    // 先用缓存 stale 数据 cold start,再判断是否重拉。
    cache.get("training_plan")?.let { entry ->
        JwCacheCodec.decodeTrainingPlan(entry.payload)?.let {
            dataState.value = it
            updatedAtState.value = entry.at
        }
    }
    // The check runs after the cache read, so data already held in state also counts and skips the
    // non-silent load.
    if (dataState.value == null) {
        loadTrainingPlan(
            scope,
            backgroundRefreshingState,
            loadingState,
            errorState,
            jw,
            cache,
            dataState,
            updatedAtState,
            backgroundHintState,
            relogin,
            silent = false,
        )
    } else if (DailyCache.isStaleAt(updatedAtState.value)) {
        // Here data exists and is stale by its timestamp, so it is reloaded with silent = true.
        // Fresh data triggers no load at all.
        loadTrainingPlan(
            scope,
            backgroundRefreshingState,
            loadingState,
            errorState,
            jw,
            cache,
            dataState,
            updatedAtState,
            backgroundHintState,
            relogin,
            silent = true,
        )
    }
}
