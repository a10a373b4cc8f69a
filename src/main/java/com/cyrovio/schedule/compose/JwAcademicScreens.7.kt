package com.cyrovio.schedule.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.cyrovio.schedule.core.data.DailyCache
import com.cyrovio.schedule.core.data.JwApi
import com.cyrovio.schedule.core.data.JwCacheCodec
import com.cyrovio.schedule.core.data.JwCacheKeys
import com.kyant.backdrop.Backdrop
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ── textbook orders ──

// Loads the orders for a term and caches them; a silent refresh keeps the old list and only shows a hint on failure.
internal fun fetchOrders(
    scope: kotlinx.coroutines.CoroutineScope, api: JwApi, cache: DailyCache,
    items: MutableState<List<JwApi.TextbookOrderItem>>, updatedAt: MutableState<Long>, backgroundHint: MutableState<String>,
    loading: MutableState<Boolean>, backgroundRefreshing: MutableState<Boolean>, error: MutableState<String>,
    relogin: () -> Unit, term: String, silent: Boolean) {
    // A silent refresh sets only backgroundRefreshing, so the list already shown stays on screen
    // without the loading card; only a visible load clears the old error.
    if (silent) backgroundRefreshing.value = true else loading.value = true
    if (!silent) error.value = ""
    scope.launch {
        try {
            val result = api.fetchTextbookOrders(term)
            items.value = result
            // The value returned by the cache write becomes the shown update time, so the list and
            // its timestamp change together only on success.
            updatedAt.value = cache.put(JwCacheKeys.textbooks(term), JwCacheCodec.encodeTextbookOrders(result))
            backgroundHint.value = ""
        } catch (e: Exception) {
            // On a failed silent refresh, items is left unchanged and only a hint is set; a
            // visible load hands the error to fail, which also gets relogin.
            if (silent) backgroundHint.value = "更新失败，显示上次数据"
            else fail(relogin, error, e)
        } finally {
            // Both flags are cleared whichever one was set, so neither can stay on after success
            // or failure.
            loading.value = false
            backgroundRefreshing.value = false
        }
    }
}

private fun androidx.compose.foundation.lazy.LazyListScope.textbookOrdersItems(backdrop: Backdrop, scope: CoroutineScope, api: JwApi,
    cache: DailyCache, relogin: () -> Unit, options: MutableState<List<Pair<String, String>>>, term: MutableState<String>,
    loading: MutableState<Boolean>, backgroundRefreshing: MutableState<Boolean>, error: MutableState<String>,
    orders: MutableState<List<JwApi.TextbookOrderItem>>, updatedAt: MutableState<Long>, backgroundHint: MutableState<String>) = item {
        textbookOrdersPanel(backdrop, scope, api, cache, relogin, options, term, loading, backgroundRefreshing, error, orders,
            updatedAt, backgroundHint)
    }.let {
        item { CacheStatusLine(updatedAt.value, backgroundRefreshing.value, backgroundHint.value) }
        // The loading and error cards appear only while the list is empty; during a reload with
        // orders present, the old orders stay visible.
        if (loading.value && orders.value.isEmpty()) item { LoadingCard() }
        else if (error.value.isNotEmpty() && orders.value.isEmpty()) item {
            textbookOrdersError(scope, api, cache, relogin, term, loading, backgroundRefreshing, error, orders, updatedAt,
                backgroundHint)
        }
        else if (orders.value.isEmpty()) item { EmptyCard("暂无教材信息") }
        else items(orders.value) { order ->
            JwGlassCard(backdrop) {
                JwLabeledValue("教材名称", order.textbookName, context = "教材")
                // An empty status is shown as a dash, and only the exact text "已发放" is
                // highlighted.
                val statusText = order.textbookStatus.ifEmpty { "—" }
                JwLabeledValue("教材状态", statusText, highlight = statusText == "已发放", context = "教材")
            }
        }
    }

@Composable
private fun textbookOrdersPanel(backdrop: Backdrop, scope: CoroutineScope, api: JwApi, cache: DailyCache, relogin: () -> Unit,
    options: MutableState<List<Pair<String, String>>>, term: MutableState<String>,
    loading: MutableState<Boolean>, backgroundRefreshing: MutableState<Boolean>, error: MutableState<String>,
    items: MutableState<List<JwApi.TextbookOrderItem>>, updatedAt: MutableState<Long>, backgroundHint: MutableState<String>) {
    val onTermChange = remember(scope, api, cache, relogin) {
        { v: String ->
            term.value = v
            // Picking a term always runs a visible, non-silent fetch for the new value.
            fetchOrders(scope, api, cache, items, updatedAt, backgroundHint, loading, backgroundRefreshing, error, relogin, v, false)
        }
    }
    DropdownField(backdrop, "学年学期", options.value, term.value, onTermChange, "请选择")
}

@Composable
private fun LazyItemScope.textbookOrdersError(scope: CoroutineScope, api: JwApi, cache: DailyCache, relogin: () -> Unit,
    term: MutableState<String>, loading: MutableState<Boolean>, backgroundRefreshing: MutableState<Boolean>,
    error: MutableState<String>, items: MutableState<List<JwApi.TextbookOrderItem>>, updatedAt: MutableState<Long>,
    backgroundHint: MutableState<String>) {
    val message = error.value
    val onRetry = remember(scope, api, cache, relogin) {
        {
            // term.value is read when retry is pressed, so it uses the term selected at that
            // moment.
            fetchOrders(scope, api, cache, items, updatedAt, backgroundHint, loading, backgroundRefreshing, error, relogin,
                term.value, false)
        }
    }
    ErrorCard("查询失败", message, onRetry)
}

@Composable
private fun ScheduleChangeTipsCard(backdrop: Backdrop) = AhutCard(backdrop) {
    Text("调停课 / 调代课说明", style = MaterialTheme.typography.titleSmall, color = LocalJwColors.current.onSurface)
    Text(
        "请以教务系统最新通知为准。如有调停课或调代课情况,通常会通过教务系统公告、教务处通知或教师通知发布,学生应及时查看对应安排。",
        style = MaterialTheme.typography.bodySmall,
        color = LocalJwColors.current.onSurfaceVariant,
    )
}
