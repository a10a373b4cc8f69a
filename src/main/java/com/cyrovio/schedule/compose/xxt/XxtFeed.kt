/*
 * Loads the works, exams and notices sections into one Compose state and exposes it with a refresh
 * callback. Loads run one coroutine per section and each writes its own slice of the state. The
 * composable helper starts one normal load per key change, and refresh starts forced loads.
 */
package com.cyrovio.schedule.compose.xxt

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.cyrovio.schedule.core.data.xxt.XxtAggregator
import com.cyrovio.schedule.core.network.XxtApi
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/**
 * Pairs the state snapshot read during composition with a callback that starts a forced reload.
 */
internal class XxtFeed(
    val state: XxtUiState,
    val refresh: () -> Unit,
)

/**
 * Loads the chosen sections in parallel. Each section sets its own loading flag and error, so one
 * failing section leaves the others' items in place. Without [force] the API may answer from its
 * cache.
 */
internal suspend fun loadXxtFeed(
    sections: Set<XxtSection>,
    xxt: XxtApi,
    state: MutableState<XxtUiState>,
    force: Boolean = false,
) = coroutineScope {
    /**
     * OR-ing with the old flag keeps a section shown as loading if an earlier, unfinished call is
     * still loading it; refreshing follows force, so only forced loads show it.
     */
    state.value = state.value.copy(
        worksLoading = XxtSection.WORKS in sections || state.value.worksLoading,
        examsLoading = XxtSection.EXAMS in sections || state.value.examsLoading,
        noticesLoading = XxtSection.NOTICES in sections || state.value.noticesLoading,
        refreshing = force,
    )
    /**
     * These are children of coroutineScope, so an exception thrown by one get call cancels the
     * other section loads and is rethrown to the caller.
     */
    val jobs = sections.map { section ->
        launch {
            when (section) {
                // On failure the previous list stays and only worksError changes; on success the
                // list is replaced sorted and the error takes r.error.
                XxtSection.WORKS -> xxt.getWorks(force).let { r ->
                    state.value = state.value.copy(
                        works = if (r.ok) XxtAggregator.sortWorks(r.items) else state.value.works,
                        worksError = r.error, worksLoading = false,
                    )
                }
                XxtSection.EXAMS -> xxt.getExams(force).let { r ->
                    state.value = state.value.copy(
                        exams = if (r.ok) XxtAggregator.sortExams(r.items) else state.value.exams,
                        examsError = r.error, examsLoading = false,
                    )
                }
                XxtSection.NOTICES -> xxt.getNotices(force).let { r ->
                    state.value = state.value.copy(
                        notices = if (r.ok) XxtAggregator.sortNotices(r.items) else state.value.notices,
                        noticesError = r.error, noticesLoading = false,
                    )
                }
            }
        }
    }
    /**
     * refreshing is cleared and updatedAtMillis stamped only after every section finishes, not
     * when the first one does.
     */
    jobs.joinAll()
    state.value = state.value.copy(refreshing = false, updatedAtMillis = System.currentTimeMillis())
}

/** Holds a feed for the composition, loads it once, and refreshes it (forced) on demand. */
@Composable
internal fun rememberXxtFeed(xxt: XxtApi, sections: Set<XxtSection> = XxtSection.entries.toSet()): XxtFeed {
    val state = remember { mutableStateOf(XxtUiState()) }
    val scope = rememberCoroutineScope()
    // Reruns with force false whenever xxt or sections changes; a new default set on each call
    // still compares equal.
    LaunchedEffect(xxt, sections) { loadXxtFeed(sections, xxt, state) }
    // Reading state.value here makes the caller recompose on each state write; every refresh
    // starts a separate load, so taps can overlap.
    return XxtFeed(state.value) { scope.launch { loadXxtFeed(sections, xxt, state, force = true) } }
}
