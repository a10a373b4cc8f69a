/*
 * Renders one venue row of a lazy list: it takes the venue at the given index, pads it 16dp
 * sideways and 3dp vertically, and shows it in a CampusCard filled by campusCardContent.
 */
package com.cyrovio.schedule.compose.life2

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.core.data.campus.SportVenue

/**
 * 场馆列表中的单个条目，留出边距后以 [CampusCard] 展示。
 */
class CheckInVenueItemContent(
    private val items: List<SportVenue>,
    private val checkInVenueDelegate: MutableState<Any?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or get throws.
        val v = items.get(index)
        Column(
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 3.dp),
        ) {
            // Every row drawn by this instance passes the same state holder, so they share one
            // check-in state.
            CampusCard(
                content = campusCardContent(
                    it = v,
                    checkInVenueDelegate = checkInVenueDelegate,
                ),
            )
        }
    }
}
