/*
 * Keeps the selected ids as Compose state, and allIds is read again on each check so the
 * all-selected logic follows the current list.
 */
package com.cyrovio.schedule.compose.uikit2

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class DsSelectionState(
    private val allIds: () -> List<String>,
) {
    var selected by mutableStateOf<Set<String>>(emptySet())
        private set

    val count: Int get() = selected.size
    val isEmpty: Boolean get() = selected.isEmpty()
    val isAllSelected: Boolean get() {
        val ids = allIds()
        // An empty list gives false, and stale ids left in selected also keep this false.
        return ids.isNotEmpty() && selected.size == ids.size && ids.all { it in selected }
    }

    fun isSelected(id: String): Boolean = id in selected

    fun toggle(id: String) {
        selected = if (id in selected) selected - id else selected + id
    }

    fun toggleAll() {
        val ids = allIds()
        selected = if (isAllSelected) emptySet() else ids.toSet()
    }

    fun clear() { selected = emptySet() }
}
