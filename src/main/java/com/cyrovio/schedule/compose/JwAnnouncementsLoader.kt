/*
 * Loads the announcement list. It schedules the daily background refresh, shows any cached list at
 * once, then may call loadAnnouncements. The final argument is false when there is no cache and
 * true when the cache is stale. A fresh cache triggers no network call. All state is shared
 * MutableState handed on to loadAnnouncements.
 */
package com.cyrovio.schedule.compose

import android.content.Context

import androidx.compose.runtime.MutableState

import com.cyrovio.schedule.core.data.DailyCache
import com.cyrovio.schedule.core.data.JwApi
import com.cyrovio.schedule.core.data.JwCacheCodec

import kotlinx.coroutines.CoroutineScope

/** 通知公告加载：先读缓存渲染，无缓存首次拉取，缓存陈旧走静默更新。*/
internal class JwAnnouncementsLoader(
    private val viewModel: AppViewModel,
    private val cache: DailyCache,
    private val items: MutableState<List<JwApi.JwAnnouncementItem>>,
    private val updatedAt: MutableState<Long>,
    private val scope: CoroutineScope,
    private val backgroundRefreshing: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val jw: JwApi,
    private val backgroundHint: MutableState<String>,
    private val relogin: () -> Unit,
) {
    suspend operator fun invoke() {
        // 确保每日后台刷新已排程
        scheduleJwDailyRefresh(viewModel.getApplication<android.app.Application>() as Context)
        // The cached payload is decoded and shown before any network work. updatedAt takes the
        // cache's timestamp, which the staleness check below reads.
        val cached = cache.get("announcements")
        if (cached != null) {
            items.value = JwCacheCodec.decodeAnnouncements(cached.payload)
            updatedAt.value = cached.at
        }
        // The two calls differ only in their last argument. A cache that exists and is not stale
        // falls through both branches, so nothing is fetched.
        if (cached == null) {
            loadAnnouncements(
                scope,
                backgroundRefreshing,
                loading,
                error,
                jw,
                cache,
                items,
                updatedAt,
                backgroundHint,
                relogin,
                false,
            )
        } else if (DailyCache.isStaleAt(updatedAt.value)) {
            loadAnnouncements(
                scope,
                backgroundRefreshing,
                loading,
                error,
                jw,
                cache,
                items,
                updatedAt,
                backgroundHint,
                relogin,
                true,
            )
        }
    }
}
