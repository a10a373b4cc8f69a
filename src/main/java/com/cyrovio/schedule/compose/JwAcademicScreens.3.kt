package com.cyrovio.schedule.compose

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.core.data.DailyCache
import com.cyrovio.schedule.core.data.JwApi
import com.kyant.backdrop.Backdrop
import kotlinx.coroutines.CoroutineScope

@Composable
fun TrainingPlanScreen(vm: AppViewModel) {
    val api: JwApi = vm.repo.jwApi
    val scope: CoroutineScope = rememberCoroutineScope()
    // Remembered, so one cache instance is kept across recompositions of this screen.
    val cache: DailyCache = remember { DailyCache(vm.core.prefs) }
    JwGate(api) { relogin: () -> Unit ->
        GlassScreen { backdrop: Backdrop ->
            val loading: MutableState<Boolean> = remember { mutableStateOf(false) }
            val err: MutableState<String> = remember { mutableStateOf("") }
            val plan: MutableState<JwApi.TrainingPlanResult?> = remember { mutableStateOf(null) }
            val expanded: MutableState<Set<String>> = remember { mutableStateOf(emptySet()) }
            val cachedAt: MutableState<Long> = remember { mutableStateOf(0L) }
            val isStale: MutableState<Boolean> = remember { mutableStateOf(false) }
            val notice: MutableState<String> = remember { mutableStateOf("") }
            // Runs once each time this content enters composition. A successful fetch clears any
            // earlier error, marks the data fresh and stamps it with the current time.
            LaunchedEffect(Unit) {
                setLoadingValue(loading, true)
                try {
                    plan.value = api.getTrainingPlan()
                    cachedAt.value = System.currentTimeMillis()
                    isStale.value = false
                    err.value = ""
                } catch (e: Exception) {
                    // toString keeps the exception class name along with the message. Any
                    // non-empty value switches the list to the error item.
                    err.value = e.toString()
                } finally {
                    setLoadingValue(loading, false)
                }
            }
            LazyColumn(Modifier.fillMaxSize().padding(bottom = 24.dp)) {
                item {
                    CacheStatusLine(cachedAtValue(cachedAt), isStaleValue(isStale), noticeValue(notice))
                }
                val result = planValue(plan)
                // A loaded plan takes precedence over an error. The spinner shows only while
                // neither a plan nor an error is set; the loading flag is not consulted here.
                if (result != null) {
                    if (result.title.isNotEmpty()) {
                        item { TrainingPlanTitleItem(backdrop, result) }
                    }
                    if (result.target.isNotEmpty()) {
                        item { TrainingPlanTargetItem(backdrop, result) }
                    }
                    if (result.description.isNotEmpty()) {
                        item { TrainingPlanDescriptionItem(backdrop, result) }
                    }
                    if (result.courses.isNotEmpty()) {
                        item { Text("课程") }
                        // Courses without a category are grouped under "其他"
                        val grouped = result.courses.groupBy { it.category.ifEmpty { "其他" } }
                        // groupBy keeps categories in the order they first appear in courses.
                        for ((category, courses) in grouped) {
                            item { TrainingPlanCategoryItem(backdrop, category, courses, expanded) }
                        }
                    } else if (result.target.isEmpty() && result.description.isEmpty()) {
                        item { Text("暂无培养方案") }
                    }
                } else if (errValue(err).isNotEmpty()) {
                    item {
                        TrainingPlanErrorItem(scope, api, cache, relogin, err, isStale, loading, plan, cachedAt, notice)
                    }
                } else {
                    item { CircularProgressIndicator() }
                }
            }
        }
    }
}

private fun loadingValue(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setLoadingValue(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun errValue(state: MutableState<String>): String {
    return state.value
}

private fun planValue(state: MutableState<JwApi.TrainingPlanResult?>): JwApi.TrainingPlanResult? {
    return state.value
}
