/*
 * Fills an event edit form from a stored custom event; the form's fields are Compose MutableState
 * values. loadEventForEdit finds the event by id in the given list and passes it to loadForEdit.
 * loadForEdit copies the event's fields into the form. For an event in a series, it asks the
 * CourseStore for that series' events to work out the date range and repeat mode. Both branches
 * write every form field, so no value is left over from a previous edit.
 */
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
    // An unknown id leaves every field unchanged.
    val event = events.firstOrNull { it.id == eventId } ?: return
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

/**
 * Fills the form from [event]. A series takes its first and last dates as the range and reads
 * "daily" from a one-day gap between its first two dates, otherwise "weekly"; a single event is
 * "once". The editing ids are empty strings when not set.
 */
private fun loadForEdit(
    store: CourseStore,
    events: List<CustomEvent>,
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
    hint: androidx.compose.runtime.MutableState<String>,
    event: CustomEvent,
) {
    title.value = event.title; type.value = event.type
    // Null optional fields become empty strings, so the text inputs always hold a string.
    startTime.value = event.startTime; endTime.value = event.endTime ?: ""
    location.value = event.location ?: ""; remark.value = event.remark ?: ""
    val sid = event.seriesId
    if (sid != null) {
        val same = store.seriesEvents(events, sid)
        // If the series lookup returns nothing, both ends of the range fall back to the event's
        // own date.
        startDate.value = same.firstOrNull()?.date ?: event.date
        endDate.value = same.lastOrNull()?.date ?: event.date
        // A series of one event, or dates that LocalDate.parse rejects, gives a gap of 7 and so a
        // weekly repeat; first two dates one day apart give 1 and daily, while two days apart give
        // 2 and weekly.
        val gap = if (same.size > 1) runCatching {
            java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.parse(same[0].date), java.time.LocalDate.parse(same[1].date)).toInt()
        }.getOrDefault(7) else 7
        repeat.value = if (gap == 1) "daily" else "weekly"
    } else {
        startDate.value = event.date; endDate.value = event.date; repeat.value = "once"
    }
    editingId.value = event.id
    editingSeriesId.value = sid ?: ""
    // Clears any earlier hint once the form is loaded.
    hint.value = ""
}
