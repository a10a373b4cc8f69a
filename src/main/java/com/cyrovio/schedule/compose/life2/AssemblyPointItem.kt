/*
 * Renders one assembly point of a lazy list as a padded card that holds its row. The entry is
 * looked up by its position in the list passed at construction.
 */
package com.cyrovio.schedule.compose.life2

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.cyrovio.schedule.core.data.campus.AssemblyPoint

internal class AssemblyPointItem(
    private val items: List<AssemblyPoint>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within the bounds of items, or this lookup throws.
        val point = items[index]
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 3.dp)) {
            CampusCard {
                AssemblyPointRow(item = point)
            }
        }
    }
}
