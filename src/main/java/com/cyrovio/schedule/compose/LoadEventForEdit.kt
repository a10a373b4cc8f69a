package com.cyrovio.schedule.compose

import com.cyrovio.schedule.core.data.CourseStore
import com.cyrovio.schedule.core.model.CustomEvent

private fun loadEventForEdit(
    events: List<CustomEvent>,
    eventId: String,
    store: CourseStore,
    title: androidx.compose.runtime.MutableState<String>,
    type: androidx.compose.runtime.MutableState<String>,
    startTime: androidx.compose.runtime.MutableState<String>,
    endTime: androidx.compose.runtime.MutableState<String>,
    location: androidx.compose.runtime.MutableState<String>,
    remark: androidx.compose.runtime.MutableState<String>,
    startDate: androidx.compose.runtime.MutableState<String>,
    endDate: androidx.compose.runtime.MutableState<String>,
    repeat: androidx.compose.runtime.MutableState<String>,
    editingId: androidx.compose.runtime.MutableState<String>,
    editingSeriesId: androidx.compose.runtime.MutableState<String>,
    hint: androidx.compose.runtime.MutableState<String>
) {
    // An unknown eventId returns before touching any state, so the form keeps its current values.
    val event = events.firstOrNull { it.id == eventId } ?: return
    // The whole events list goes along with the matched event, which is passed last after the
    // states it fills.
    loadForEdit(
        store,
        events,
        title,
        type,
        startTime,
        endTime,
        location,
        remark,
        startDate,
        endDate,
        repeat,
        editingId,
        editingSeriesId,
        hint,
        event
    )
}
