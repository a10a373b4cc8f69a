/*
 * Draws one row of a lazy access-record list. The lazy list calls invoke with a row index, the
 * record at that index is read from the held list, and it is drawn inside a CampusCard in a padded
 * column.
 */
package com.cyrovio.schedule.compose.life2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.core.data.campus.AccessRecord

/** Row content of the access record list: one card per record. */
class AccessRecordItemContent(
    private val items: List<AccessRecord>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie in 0 until items.size, or this lookup throws
        // IndexOutOfBoundsException.
        val record = items[index]
        // The 3dp vertical padding on each side leaves 6dp between neighbouring cards.
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 3.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            CampusCard {
                AccessRecordCardContent(record)
            }
        }
    }
}
