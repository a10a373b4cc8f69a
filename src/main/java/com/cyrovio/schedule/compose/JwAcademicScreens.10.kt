package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.data.DailyCache
import com.cyrovio.schedule.core.data.JwApi
import com.cyrovio.schedule.core.data.JwCacheCodec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Fetches the announcements and caches them. A silent load keeps the shown data on failure
// and only sets a hint instead of reporting an error.
internal fun loadAnnouncements(
    scope: CoroutineScope,
    backgroundRefreshing: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    api: JwApi,
    cache: DailyCache,
    items: MutableState<List<JwApi.JwAnnouncementItem>>,
    updatedAt: MutableState<Long>,
    backgroundHint: MutableState<String>,
    relogin: () -> Unit,
    silent: Boolean
) {
    if (silent) setBackgroundRefreshing(backgroundRefreshing, true) else setLoading(loading, true)
    // A silent refresh leaves any existing error text untouched.
    if (!silent) setError(error, "")
    scope.launch {
        try {
            val result = api.fetchJwAnnouncements()
            setItems(items, result)
            // updatedAt takes the value returned by cache.put.
            setUpdatedAt(updatedAt, cache.put("announcements", JwCacheCodec.encodeAnnouncements(result)))
            // Success clears a hint left by an earlier failed silent refresh.
            setBackgroundHint(backgroundHint, "")
        } catch (e: Exception) {
            if (silent) setBackgroundHint(backgroundHint, "更新失败，显示上次数据") else handleFailure(relogin, error, e)
        } finally {
            // Both flags are cleared whichever mode ran, so the indicator set at the start is
            // reset on success or failure.
            setLoading(loading, false)
            setBackgroundRefreshing(backgroundRefreshing, false)
        }
    }
}
