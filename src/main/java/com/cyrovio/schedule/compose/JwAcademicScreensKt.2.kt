package com.cyrovio.schedule.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import com.cyrovio.schedule.core.data.DailyCache
import com.cyrovio.schedule.core.data.JwApi
import com.cyrovio.schedule.core.data.JwCacheCodec
import com.cyrovio.schedule.core.network.ApiException
import com.kyant.backdrop.Backdrop
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun getSelectedCategories(state: MutableState<Set<String>>): Set<String> = state.value

private fun getUpdatedAt(state: MutableState<Long>): Long = state.value

private fun setUpdatedAt(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun isBackgroundRefreshing(state: MutableState<Boolean>): Boolean = state.value

private fun setBackgroundRefreshing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getBackgroundHint(state: MutableState<String>): String = state.value

/**
 * 加载培养计划。
 *
 * silent 为 true 时作为后台刷新进行，失败时只显示"更新失败，显示上次数据"提示；
 * 否则显示加载状态，失败时显示错误或要求重新登录。
 * 成功后写入 DailyCache 并记录更新时间。
 */
private fun loadTrainingPlan(
    scope: CoroutineScope,
    backgroundRefreshing: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    api: JwApi,
    cache: DailyCache,
    data: MutableState<JwApi.TrainingPlanResult>,
    updatedAt: MutableState<Long>,
    backgroundHint: MutableState<String>,
    onReLogin: () -> Unit,
    silent: Boolean,
) {
    if (silent) {
        setBackgroundRefreshing(backgroundRefreshing, true)
    } else {
        setLoading(loading, true)
    }
    // A silent refresh leaves any existing error message in place.
    if (!silent) {
        setError(error, "")
    }

    scope.launch {
        try {
            val result = api.fetchTrainingPlan()
            setData(data, result)
            // The value returned by cache.put becomes the shown update time, so it matches the
            // cached entry.
            setUpdatedAt(updatedAt, cache.put("training_plan", JwCacheCodec.encodeTrainingPlan(result)))
            setBackgroundHint(backgroundHint, "")
        } catch (e: Exception) {
            // A failed background refresh keeps the current data and error untouched and only
            // shows the hint.
            if (silent) {
                setBackgroundHint(backgroundHint, "更新失败，显示上次数据")
            } else {
                handleLoadError(e, onReLogin) { setError(error, it) }
            }
        } finally {
            // Both flags are cleared whichever mode started the load, on success or failure, so
            // neither indicator stays on.
            setLoading(loading, false)
            setBackgroundRefreshing(backgroundRefreshing, false)
        }
    }
}

/**
 * 统一处理加载错误：提示中含"登录"时要求重新登录，否则显示错误信息。
 */
private fun handleLoadError(e: Exception, onReLogin: () -> Unit, onError: (String) -> Unit) {
    // ApiException messages are shown as they are. Other exceptions, or an ApiException with a
    // null message, get the query-error prefix. Any message containing "登录" triggers re-login
    // instead of an error.
    val msg = (e as? ApiException)?.message ?: "查询异常：${e.message}"
    if (msg.contains("登录")) {
        onReLogin()
    } else {
        onError(msg)
    }
}

@Composable
private fun LazyItemScope.TitleItem(backdrop: Backdrop, result: JwApi.TrainingPlanResult) {
    AhutCard(backdrop = backdrop) {
        AhutText(
            result.title,
            color = palTextPrimary,
            fontSize = 17,
            fontWeight = FontWeight.ExtraBold
        )
    }
}

@Composable
private fun LazyItemScope.TargetItem(backdrop: Backdrop, result: JwApi.TrainingPlanResult) {
    SectionCard(backdrop, "培养目标", result.target)
}

@Composable
private fun LazyItemScope.DescriptionItem(backdrop: Backdrop, result: JwApi.TrainingPlanResult) {
    SectionCard(backdrop, "详细说明", result.description)
}

@Composable
private fun LazyItemScope.CategoryItem(
    backdrop: Backdrop,
    category: String,
    courses: List<JwApi.TrainingPlanCourse>,
    selected: MutableState<Set<String>>,
) {
    // The set holds expanded categories, so a category not in it is drawn collapsed.
    val collapsed = category !in getSelectedCategories(selected)
    // The lambda reads the set when clicked, not when remembered, so keying on category alone
    // still toggles against the current selection.
    val onClick = remember(category) {
        {
            setSelectedCategories(
                selected,
                if (getSelectedCategories(selected).contains(category)) getSelectedCategories(selected) - category else getSelectedCategories(selected) + category
            )
        }
    }
    TrainingCategoryCard(backdrop, category, courses, collapsed, onClick)
}

@Composable
private fun LazyItemScope.ErrorItem(
    scope: CoroutineScope,
    api: JwApi,
    cache: DailyCache,
    onReLogin: () -> Unit,
    error: MutableState<String>,
    backgroundRefreshing: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    data: MutableState<JwApi.TrainingPlanResult>,
    updatedAt: MutableState<Long>,
    backgroundHint: MutableState<String>,
) {
    val errorMsg = getError(error)
    val onRetry = remember(scope, api, cache, onReLogin) {
        {
            // Retry always runs in foreground mode, so it shows loading and clears the error
            // first.
            loadTrainingPlan(
                scope = scope,
                backgroundRefreshing = backgroundRefreshing,
                loading = loading,
                error = error,
                api = api,
                cache = cache,
                data = data,
                updatedAt = updatedAt,
                backgroundHint = backgroundHint,
                onReLogin = onReLogin,
                silent = false
            )
        }
    }
    ErrorCard("查询失败", errorMsg, onRetry)
}
