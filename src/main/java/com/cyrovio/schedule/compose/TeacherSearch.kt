/*
 * Debounced teacher lookup for a search field: it queries by trimmed keyword and term,
 * auto-selects a sole match, and otherwise publishes the matches as suggestions.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.data.JwApi
import kotlinx.coroutines.delay

internal suspend fun searchTeachers(
    jw: JwApi,
    keyword:MutableState<String>,
    selected:MutableState<JwApi.CascadeOption?>,

    suggestions:MutableState<List<JwApi.CascadeOption>>,
    term:MutableState<String>
){
    // Skips searching once a teacher is chosen or the field is blank.
    if(keyword.value.isBlank()||selected.value!=null) {
        suggestions.value = emptyList();
        return
    }
    // debounce keyword input before querying
    delay(400)

    val res = try {
        val r = jw.searchTeacher(keyword.value.trim(), term.value)
        // a single match is selected directly instead of being suggested
        if (r.size == 1) {
            selected.value = r[0]
            keyword.value = r[0].dmmc
            emptyList()
        } else {
            r
        }
    } catch (e: Exception) {
        emptyList()
    }
    suggestions.value = res
}
