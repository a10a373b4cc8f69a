package com.cyrovio.schedule.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyrovio.schedule.core.data.DailyCache
import com.cyrovio.schedule.core.data.JwApi
import com.cyrovio.schedule.core.network.ApiException
import kotlinx.coroutines.launch

@Composable
fun TeachingProgressScreen(vm: AppViewModel) {
    val jw = vm.repo.jwApi
    val scope = rememberCoroutineScope()
    // Remembered so that recomposition does not create a new cache wrapper.
    val cache = remember { DailyCache(vm.core.prefs) }
    JwGate(jw) { onRelogin ->
        GlassScreen { backdrop ->
        var loading by remember { mutableStateOf(false) }
        var note by remember { mutableStateOf("") }
        var result by remember { mutableStateOf<JwApi.TeachingProgressResult?>(null) }
        var cachedAt by remember { mutableStateOf(0L) }
        var fromCache by remember { mutableStateOf(false) }
        var staleNote by remember { mutableStateOf("") }

        // Login-related errors trigger a relogin; any other error is shown as the note.
        fun fail(e: Exception) {
            // ApiException messages are shown as they are; any other exception gets the "查询异常"
            // prefix.
            val msg = (e as? ApiException)?.message ?: "查询异常：${e.message}"
            // Any message containing "登录" is treated as an expired session: relogin is triggered
            // and the note is left unchanged.
            if (msg.contains("登录")) {
                onRelogin()
                return
            }
            note = msg
        }

        // The Unit key runs this load once, when the content enters composition.
        LaunchedEffect(Unit) {

            // 1)优先读缓存立即展示
            val (r, t) = cache.get(DailyCache.KEY_TEACHING_PROGRESS, JwApi.TeachingProgressResult.serializer())
            // The cached result is shown before the network call, so the screen is not blank while
            // the fetch runs.
            if (r != null) { result = r; cachedAt = t; fromCache = true }
            try {
                val fresh = jw.fetchTeachingProgress()
                cache.put(DailyCache.KEY_TEACHING_PROGRESS, JwApi.TeachingProgressResult.serializer(), fresh)
                result = fresh; cachedAt = System.currentTimeMillis(); fromCache = false; note = ""; staleNote = ""
            } catch (e: Exception) {
                // With cached data already on screen, a failed refresh only sets staleNote and
                // never calls fail, so even a login error does not force a relogin here.
                if (result != null) { note = ""; staleNote = "已显示缓存数据（刷新失败：${e.message ?: "网络异常"}）" } else fail(e)
            }
        }
        LazyColumn(modifier = Modifier.fillMaxSize().padding(bottom = 24.dp)) {
            item { JwScreenHeader("教学进度", null, "查看教学进度和成绩") }
            item { CacheStatusLine(cachedAt, fromCache, staleNote) }
            when {
        // 优先级：结果 > 错误提示 > 骨架。

                result != null -> result!!.let { r ->
                    if (r.terms.isEmpty()) item {
                        Box(Modifier.padding(horizontal = 24.dp, vertical = 48.dp), contentAlignment = Alignment.Center) {
                            Text("该学期暂无查询到教学进度结果", color = jwSub(), fontSize = 10.sp)
                        }
                    }
                    r.terms.forEach { term ->
                        item { TeachingTermCard(backdrop, term) }
                    }
                    if (r.symbolLegend.isNotEmpty()) item {
                        JwCard(backdrop) {
                            Text(r.symbolLegend, color = jwSub(), fontSize = 9.sp)
                        }
                    }
                }

                // This branch is reached only when result is null, because the when checks result
                // first.
                note.isNotEmpty() -> item {
                    JwNotice(if (loading) "刷新中…" else note, onRetry = {
                        scope.launch {
                            // Clearing note makes note.isNotEmpty() false, so the list shows the
                            // skeleton until the retry finishes.
                            loading = true; note = ""
                            try {
                                val fresh = jw.fetchTeachingProgress()
                                cache.put(DailyCache.KEY_TEACHING_PROGRESS, JwApi.TeachingProgressResult.serializer(), fresh)
                                result = fresh; cachedAt = System.currentTimeMillis(); fromCache = false; staleNote = ""
                            } catch (e: Exception) {
                                fail(e)
                            }
                            loading = false
                        }
                    })
                }

                else -> item { JwSkeletonList() }
            }
        }
        }
    }
}
