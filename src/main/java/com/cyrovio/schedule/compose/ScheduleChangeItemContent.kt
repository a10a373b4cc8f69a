/*
 * Renders the schedule-change entry at a given index as a detail card over the held backdrop.
 */
package com.cyrovio.schedule.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.cyrovio.schedule.core.data.JwApi
import com.kyant.backdrop.Backdrop

/** Single schedule-change detail card. */
internal class ScheduleChangeItemContent(
    private val items: List<JwApi.ScheduleChangeItem>,
    private val backdrop: Backdrop,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items, otherwise the lookup throws.
        val s = items[i]
        AhutCard(backdrop) {
            ScheduleChangeItemDetail(s)
        }
    }
}
