/*
 * Restores the textbook term list and the selected term's orders from the daily cache, then
 * decides on network work. With no cached orders and nothing shown, it fetches terms and then
 * orders in the foreground; otherwise a stale timestamp starts a silent background fetch.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.data.DailyCache
import com.cyrovio.schedule.core.data.JwApi
import com.cyrovio.schedule.core.data.JwCacheCodec
import com.cyrovio.schedule.core.data.JwCacheKeys
import kotlinx.coroutines.CoroutineScope

internal suspend fun textbookOrdersRefresh(
    vm: AppViewModel,
    cache: DailyCache,
    jw: JwApi,
    termsState: MutableState<List<Pair<String, String>>>,
    termState: MutableState<String>,
    itemsState: MutableState<List<JwApi.TextbookOrderItem>>,
    updatedAtState: MutableState<Long>,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String>,
    relogin: () -> Unit,
    scope: CoroutineScope,
    refreshingState: MutableState<Boolean>,
    backgroundHintState: MutableState<String>,
) {
    val app = vm.getApplication<android.app.Application>()
    scheduleJwDailyRefresh(app)
    cache.get("textbook_terms")?.let { e ->
        val list = JwCacheCodec.decodeTextbookTerms(e.payload)
        if (list.isNotEmpty()) {
            termsState.value = list.map { it.dm to it.dmmc }
            // Keeps the selection valid: with terms A and B and a selected C, the selection
            // becomes A.
            if (termsState.value.none { it.first == termState.value }) {
                termState.value = termsState.value.first().first
            }
        }
    }
    // Read after the term correction above, so the key uses the term that is actually selected.
    val oe = cache.get(JwCacheKeys.textbooks(termState.value))
    if (oe != null) {
        itemsState.value = JwCacheCodec.decodeTextbookOrders(oe.payload)
        updatedAtState.value = oe.at
    }
    // A cached but empty order list still counts as cached, so it skips this branch and falls
    // through to the staleness check.
    if (itemsState.value.isEmpty() && oe == null) {
        loadingState.value = true
        errorState.value = ""
        try {
            try {
                val list = jw.fetchTextbookTerms()
                if (list.isNotEmpty()) {
                    termsState.value = list.map { it.dm to it.dmmc }
                    cache.put("textbook_terms", JwCacheCodec.encodeTextbookTerms(list))
                    if (termsState.value.none { it.first == termState.value }) {
                        termState.value = termsState.value.first().first
                    }
                }
            } catch (e: Exception) {
                // A failed term list is ignored; orders are still fetched for the current term.
            }
            try {
                val list = jw.fetchTextbookOrders(termState.value)
                itemsState.value = list
                // The value returned by put becomes the shown update time.
                updatedAtState.value = cache.put(JwCacheKeys.textbooks(termState.value), JwCacheCodec.encodeTextbookOrders(list))
            } catch (e: Exception) {
                textbookOrdersFail(relogin, errorState, e)
            }
        } finally {
            // Cleared whether or not either fetch failed.
            loadingState.value = false
        }
    } else if (DailyCache.isStaleAt(updatedAtState.value)) {
        // Refreshes only the current term's orders; the term list is not fetched again here.
        fetchOrders(scope, jw, cache, itemsState, updatedAtState, backgroundHintState, loadingState, refreshingState, errorState, relogin, termState.value, silent = true)
    }
}
