/*
 * Looks up classroom suggestions for the typed keyword, scoped by term, campus and building, and
 * writes them to shared state; a single match is auto-selected instead of shown.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.data.JwApi
import kotlinx.coroutines.delay

internal class ClassroomKeywordSearch(
    private val jw: JwApi,
    private val keyword: MutableState<String>,
    private val selected: MutableState<JwApi.CascadeOption?>,
    private val suggestions: MutableState<List<JwApi.CascadeOption>>,
    private val term: MutableState<String>,
    private val campus: MutableState<JwApi.CascadeOption?>,
    private val building: MutableState<JwApi.CascadeOption?>
) {
    suspend operator fun invoke() {
        // Blank input or an existing selection clears suggestions and skips the query.
        if (keyword.value.isBlank() || selected.value != null) {
            suggestions.value = emptyList()
            return
        }
        // Debounce typing before querying
        delay(400)
        val matching = try {
            val results = jw.searchClassroom(
                keyword.value.trim(),
                term.value,
                campus.value?.dm,
                building.value?.dm,
                building.value?.dmmc
            )
            // With exactly one hit, it selects that hit, copies its dmmc into keyword and shows no
            // list; because selected is now set, later calls return early at the first check.
            if (results.size == 1) {
                selected.value = results[0]
                keyword.value = results[0].dmmc
                emptyList()
            } else results
        } catch (e: Exception) {
            emptyList()
        }
        suggestions.value = matching
    }
}
