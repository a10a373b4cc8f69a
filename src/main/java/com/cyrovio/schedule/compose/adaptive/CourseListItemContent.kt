/*
 * Adds one lazy-list row per demo course, turning each course's fields into the row's title,
 * subtitle, meta line and credit badge.
 */
package com.cyrovio.schedule.compose.adaptive

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

internal fun LazyListScope.courseListItems(
    items: List<DemoCourse>,
    key: (DemoCourse) -> Any,
    selectedId: String?,
    onSelect: (DemoCourse) -> Unit,
) {
    // The caller's key keeps each row tied to its course, and a null selectedId leaves no row
    // selected.
    items(items, key = key) { item ->
        AdaptiveListItem(
            title = item.title,
            subtitle = "${item.teacher} · ${item.room}",
            meta = "${item.day} ${item.periods}",
            selected = item.id == selectedId,
            badge = "${item.credits} 学分",
            glyph = item.title.take(1),
            glyphColorIndex = item.colorIndex,
            onClick = { onSelect(item) },
        )
    }
}
