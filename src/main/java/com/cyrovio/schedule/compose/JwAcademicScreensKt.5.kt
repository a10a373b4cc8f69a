package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.data.JwApi

// Small helpers that write values into the academic screens' Compose state holders.

private fun setTextbookOrderItems(
    state: MutableState<List<JwApi.TextbookOrderItem>>,
    value: List<JwApi.TextbookOrderItem>,
) {
    // The write replaces the whole list rather than merging, and composables reading this state
    // are scheduled to recompose with the new value.
    state.value = value
}

private fun setTextbookOrdersMessage(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setScheduleChangesMessage(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setScheduleChangeItems(
    state: MutableState<List<JwApi.ScheduleChangeItem>>,
    value: List<JwApi.ScheduleChangeItem>,
) {
    state.value = value
}

private fun setScheduleChangesNotice(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setJwAnnouncementsMessage(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setJwAnnouncementItems(
    state: MutableState<List<JwApi.JwAnnouncementItem>>,
    value: List<JwApi.JwAnnouncementItem>,
) {
    state.value = value
}

/**
 * The parameter is non-null while the state is nullable, so this helper can only set a selection,
 * never clear it.
 */
private fun setSelectedJwAnnouncement(
    state: MutableState<JwApi.JwAnnouncementItem?>,
    value: JwApi.JwAnnouncementItem,
) {
    state.value = value
}

private fun setJwAnnouncementsStatus(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setJwAnnouncementsNotice(state: MutableState<String>, value: String) {
    state.value = value
}
