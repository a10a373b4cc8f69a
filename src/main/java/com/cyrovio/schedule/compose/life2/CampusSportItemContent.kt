/*
 * Draws one check-in row of a lazy list by taking the item at index from items, padding it, and
 * wrapping the check-in content in a CampusCard, with venues passed through for its lookup.
 */
package com.cyrovio.schedule.compose.life2

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.core.data.campus.SportCheckIn
import com.cyrovio.schedule.core.data.campus.SportVenue

@Composable
private fun LazyItemScope.CampusSportItemContent(
    index: Int,
    items: List<SportCheckIn>,
    venues: List<SportVenue>,
) {
    // index must lie within items, or this throws.
    val checkIn = items[index]
    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 3.dp)) {
        CampusCard {
            CampusCheckInCardContent(checkIn, venues)
        }
    }
}
