package com.cyrovio.schedule.compose

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.core.data.DailyCache
import com.cyrovio.schedule.core.data.JwApi
import com.cyrovio.schedule.core.data.JwCacheCodec
import com.kyant.backdrop.Backdrop
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// A silent load refreshes in the background and keeps the last data on failure.
private fun teachingProgressLoad(
    scope: CoroutineScope,
    backgroundRefreshing: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    api: JwApi,
    cache: DailyCache,
    data: MutableState<JwApi.TeachingProgressResult?>,
    updatedAt: MutableState<Long>,
    backgroundHint: MutableState<String>,
    relogin: () -> Unit,
    silent: Boolean
) {
    if (silent) setBackgroundRefreshing(backgroundRefreshing, true)
    else setLoading(loading, true)
    // Only a foreground load clears the old error. A silent refresh leaves a shown error in place,
    // and its own failure never writes one.
    if (!silent) setError(error, "")
    scope.launch {
        try {
            val result = api.fetchTeachingProgress()
            setData(data, result)
            val now = cache.put("teaching_progress", JwCacheCodec.encodeTeachingProgress(result))
            setUpdatedAt(updatedAt, now)
            // Success clears any earlier "update failed" hint.
            setBackgroundHint(backgroundHint, "")
        } catch (e: Exception) {
            // A silent failure skips handleFailure, so it never triggers relogin.
            if (silent) setBackgroundHint(backgroundHint, "更新失败，显示上次数据")
            else handleFailure(relogin, error, e)
        } finally {
            // Both flags are cleared whichever mode started the load, so a spinner never stays on
            // after success or failure.
            setLoading(loading, false)
            setBackgroundRefreshing(backgroundRefreshing, false)
        }
    }
}

@Composable
fun LazyItemScope.teachingProgressSymbolLegendItem(backdrop: Backdrop, result: JwApi.TeachingProgressResult) {
    AhutCard(backdrop) {
        AhutText("符号说明", palTextPrimary, 14, FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        AhutText(result.symbolLegend, palTextBody, 12)
    }
}

@Composable
fun LazyItemScope.teachingProgressErrorItem(scope: CoroutineScope, api: JwApi, cache: DailyCache, relogin: () -> Unit, error: MutableState<String>, backgroundRefreshing: MutableState<Boolean>, loading: MutableState<Boolean>, data: MutableState<JwApi.TeachingProgressResult?>, updatedAt: MutableState<Long>, backgroundHint: MutableState<String>) {
    val message = readError(error)
    // Retry always runs a foreground load, so the error is reset and any failure goes through
    // handleFailure.
    val refresh = remember(scope, api, cache, relogin) { { teachingProgressLoad(scope, backgroundRefreshing, loading, error, api, cache, data, updatedAt, backgroundHint, relogin, false) } }
    ErrorCard("查询失败", message, refresh)
}
