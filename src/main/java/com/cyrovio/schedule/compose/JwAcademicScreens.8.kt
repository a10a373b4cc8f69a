package com.cyrovio.schedule.compose

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.core.data.DailyCache
import com.cyrovio.schedule.core.data.JwApi
import com.cyrovio.schedule.core.network.ApiException
import kotlinx.coroutines.launch

@Composable
fun ScheduleChangesScreen(vm: AppViewModel) {
    val api = vm.repo.jwApi
    val scope = rememberCoroutineScope()
    val cache = remember { DailyCache(vm.core.prefs) }
    JwGate(api) { relogin ->
        GlassScreen { backdrop ->
            val showQuery = remember { mutableStateOf(false) }
            val errorText = remember { mutableStateOf("") }
            val items = remember { mutableStateOf(emptyList<JwApi.ScheduleChangeItem>()) }
            val updatedAt = remember { mutableStateOf(0L) }
            val loading = remember { mutableStateOf(false) }
            val query = remember { mutableStateOf("") }
            // A message mentioning login means the session expired: log in again instead of showing it
            fun fail(e: Exception) {
                // Non-ApiException errors, or ones with no message, get a generic text that
                // includes the raw message.
                val msg = (e as? ApiException)?.message ?: "查询异常：${e.message}"
                if (msg.contains("登录")) relogin() else errorText.value = msg
            }
            LaunchedEffect(Unit) {
                // 未查询也可见缓存，避免隐藏数据
                cache.getScheduleChanges()?.let { c -> items.value = c.items; updatedAt.value = c.ts }
                loading.value = true; errorText.value = ""
                try {
                    // The initial fetch passes no range, so query stays blank and the label reads
                    // as the default range.
                    val r = api.fetchScheduleChanges("", "")
                    items.value = r.items; cache.putScheduleChanges(r.items)
                } catch (e: Exception) {
                    fail(e)
                }
                loading.value = false
            }
            LazyColumn(Modifier.fillMaxSize().padding(bottom = 24.dp)) {
                item { PageTitle("调课/补课") }
                item { Row(Modifier.sectionHpad().padding(vertical = 6.dp)) { GlassButton(onClick = { showQuery.value = true }) { Text("查询", color = Color.Unspecified) }; Spacer(Modifier.width(10.dp)); Text("查询日期范围（默认两周前至四周后，最长180天）", style = MaterialTheme.typography.bodySmall) } }
                if (showQuery.value) item {
                    // These remember calls live inside the dialog item, which leaves composition
                    // when showQuery is false, so each reopen starts from fresh defaults.
                    val defStart = remember { nDaysAgo(14) }; val defEnd = remember { nDaysLater(28) }
                    val sD = remember { mutableStateOf(defStart) }
                    val eD = remember { mutableStateOf(defEnd) }
                    JwDateRangeDialog(sD, eD, defaultStart = defStart, defaultEnd = defEnd,
                        onDismiss = { showQuery.value = false },
                        onConfirm = { s, e ->
                            showQuery.value = false; query.value = "$s ~ $e"
                            loading.value = true; errorText.value = ""
                            scope.launch {
                                try {
                                    val r = api.fetchScheduleChanges(s, e)
                                    // Whatever range was last fetched successfully replaces the
                                    // cache, so the next screen open shows that range's items
                                    // first.
                                    items.value = r.items; cache.putScheduleChanges(r.items)
                                } catch (ex: Exception) {
                                    fail(ex)
                                }
                                loading.value = false
                            }
                        })
                }; item { Spacer(Modifier.height(8.dp)) }
                // 全空=默认两周前~四周后
                item {
                    val qShow = query.value.ifBlank { "默认两周前~四周后" }
                    Text("当前查询：$qShow", style = MaterialTheme.typography.bodySmall, modifier = Modifier.sectionHpad())
                }
                // Zero means no cache entry was read, so the timestamp line is hidden.
                if (updatedAt.value > 0) item { Text("数据缓存于 ${fmtCacheAt(updatedAt.value)}（查询时实时更新并重新缓存）", style = MaterialTheme.typography.bodySmall, modifier = Modifier.sectionHpad()) }
                when {
                    // The loading text shows only when nothing is listed; while refreshing over
                    // cached items, those items stay on screen instead.
                    loading.value && items.value.isEmpty() -> item { Text("加载中…", modifier = Modifier.sectionHpad()) }
                    errorText.value.isNotBlank() -> item { Text(errorText.value, color = MaterialTheme.colorScheme.error, modifier = Modifier.sectionHpad()) }
                    items.value.isEmpty() -> item { Text(if (query.value.isNotBlank()) "该日期范围内暂无用户的调课或补课" else "暂无用户的调课或补课", modifier = Modifier.sectionHpad()) }
                    else -> item { Text("上课／改课", fontWeight = FontWeight.SemiBold, modifier = Modifier.sectionHpad()) }
                }
                // Rows are listed outside the when, so stale or cached items stay visible beneath
                // an error or loading message.
                itemsIndexed(items.value) { idx, c -> LessonRow(idx, c, backdrop) }
            }
        }
    }
}
