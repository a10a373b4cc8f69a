/*
 * Refreshes class suggestions while a keyword is typed, searching by keyword, department and grade
 * after a 300 ms pause.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.data.JwApi
import kotlinx.coroutines.delay

internal suspend fun showAdminClassSuggestions(
    api: JwApi,
    selectedClass: MutableState<JwApi.CascadeOption?>,
    classKeyword: MutableState<String>,
    suggestions: MutableState<List<JwApi.CascadeOption>>,
    dept: MutableState<String>,
    grade: MutableState<String>
) {
    // No search runs once a class is selected or the keyword is blank.
    if (getAdminSelectedClass(selectedClass) != null || getAdminClassKeyword(classKeyword).isBlank()) { setAdminSuggestions(suggestions, emptyList()); return }
    // Debounce typing before searching.
    delay(300)
    // The keyword is read again after the pause, and any failure just empties the list.
    try { setAdminSuggestions(suggestions, api.searchAdminClass(getAdminClassKeyword(classKeyword), getAdminDept(dept), getAdminGrade(grade))) }
    catch (e: Exception) { setAdminSuggestions(suggestions, emptyList()) }
}
