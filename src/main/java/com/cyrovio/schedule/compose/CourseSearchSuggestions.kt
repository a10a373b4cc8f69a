/*
 * Debounces a course keyword search and fills the suggestion list, or selects the course directly
 * when exactly one match comes back.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.data.JwApi
import kotlinx.coroutines.delay

internal suspend fun searchCourseSuggestions(
    jw: JwApi,
    keyword: MutableState<String>,
    selected: MutableState<JwApi.CascadeOption?>,
    suggestions: MutableState<List<JwApi.CascadeOption>>,
    term: MutableState<String>,
) {
    // With a blank keyword or a course already chosen, suggestions are cleared and no request is
    // made.
    if (keyword.value.isBlank() || selected.value != null) {
        suggestions.value = emptyList()
        return
    }
    // The wait is cancellable, so a call cancelled during these 400 ms never queries.
    delay(400)
    suggestions.value = try {
        val result = jw.searchCourse(keyword.value.trim(), term.value)
        // A single match is picked directly, so no suggestions remain.
        if (result.size == 1) {
            selected.value = result.first()
            keyword.value = result.first().dmmc
            emptyList()
        } else {
            result
        }
    } catch (e: Exception) {
        // Any failure leaves an empty suggestion list.
        emptyList()
    }
}
