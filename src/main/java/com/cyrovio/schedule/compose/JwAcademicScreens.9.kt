package com.cyrovio.schedule.compose

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.core.data.DailyCache
import com.cyrovio.schedule.core.data.JwApi
import com.cyrovio.schedule.core.network.ApiException
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// 教务系统扩展界面的 Compose 页面实现，包含布局、列表和对 AppViewModel 的调用。

@Composable
internal fun LazyItemScope.ScheduleChangesErrorItem(scope: CoroutineScope, api: JwApi?, cache: DailyCache, relogin: () -> Unit, error: MutableState<String>, startDate: MutableState<LocalDate?>, endDate: MutableState<LocalDate?>, loaded: MutableState<Boolean>, loading: MutableState<Boolean>, changes: MutableState<List<TermWeekView.ScheduleChange>>) {
    val message = error.value
    // Keyed only on scope, api, cache and relogin; the state holders are the same objects across
    // recompositions. Retry does not force a refresh, so fresh cached data is reused.
    val retry = remember(scope, api, cache, relogin) {
        { loadScheduleChanges(scope, startDate, endDate, error, api, cache, loaded, loading, changes, relogin, forceRefresh = false) }
    }
    ErrorCard(title = "查询失败", message = message, onRetry = retry)
}

@Composable
fun JwAnnouncementsScreen(vm: AppViewModel) {
    val jwApi = vm.repo.jwApi
    val scope = rememberCoroutineScope()
    val cache = remember { DailyCache(vm.core.prefs) }
    JwGate(jwApi) { relogin ->
        GlassScreen { backdrop ->
            val loading = remember { mutableStateOf(false) }
            val error = remember { mutableStateOf("") }
            val items = remember { mutableStateOf<List<JwApi.JwAnnouncementItem>?>(null) }
            val selected = remember { mutableStateOf<JwApi.JwAnnouncementItem?>(null) }
            val detailText = remember { mutableStateOf("") }
            val detailLoading = remember { mutableStateOf(false) }
            val generation = remember { mutableStateOf(0L) }
            val refreshing = remember { mutableStateOf(false) }
            val detailError = remember { mutableStateOf("") }

            // Messages mentioning login send the user back to the login gate instead of showing an error.
            fun fail(e: Exception) {
                val message = (e as? ApiException)?.message ?: "查询异常：${e.message}"
                if (message.contains("登录")) {
                    relogin()
                    return
                }
                error.value = message
            }

            // Keyed on Unit, so this runs once when the screen enters composition.
            LaunchedEffect(Unit) {
                generation.value = vm.jwGeneration
                val cached = cache.getJson<List<JwApi.JwAnnouncementItem>>(DailyCache.KEY_JW_ANNOUNCEMENT)
                items.value = cached
                // Fresh cached data skips the network entirely; stale data stays on screen while
                // it refreshes.
                if (cached != null && !cache.isStale(DailyCache.KEY_JW_ANNOUNCEMENT)) {
                    return@LaunchedEffect
                }
                // A full loading state only when nothing is cached; otherwise the lighter
                // refreshing state.
                loading.value = cached == null
                refreshing.value = cached != null
                error.value = ""
                detailError.value = ""
                // Captured before the background work so a session change during the request can
                // be detected afterwards.
                val gen = generation.value
                scope.launch(Dispatchers.IO) {
                    try {
                        // A null api throws here and reaches fail as "查询异常：教务未登录", whose text
                        // contains "登录", so it triggers relogin rather than an error card.
                        require(jwApi != null) { "教务未登录" }
                        val list = jwApi.getJwAnnouncements()
                        cache.putJson(DailyCache.KEY_JW_ANNOUNCEMENT, list)
                        if (gen == vm.jwGeneration) {
                            items.value = list
                        }
                    } catch (e: Exception) {
                        // Results of an older session are dropped.
                        if (gen == vm.jwGeneration) fail(e)
                    } finally {
                        // Only the current session clears the flags, so a stale request cannot end
                        // a newer request's spinner.
                        if (gen == vm.jwGeneration) {
                            loading.value = false
                            refreshing.value = false
                        }
                    }
                }
            }

            LazyColumn(Modifier.fillMaxSize().padding(bottom = 24.dp)) {
                jwAnnouncementsListItems(selected, detailText, backdrop, detailLoading, generation, refreshing, detailError, scope, jwApi, cache, relogin, loading, items, error)
            }
        }
    }
}
