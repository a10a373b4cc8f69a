/*
 * Renders one row of a lazy list of daily menus: the instance keeps the list, and the lazy list
 * calls it with a row index, which selects that menu and shows it inside a padded campus card.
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
import com.cyrovio.schedule.core.data.campus.DailyMenu

class DiningMenuItem(private val items: List<DailyMenu>) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within the list, or get throws IndexOutOfBoundsException, so the item
        // count given to the lazy list has to equal items.size.
        val dailyMenu = items.get(index)
        // The 3dp vertical padding on each row adds up, leaving 6dp between two neighbouring
        // cards.
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 3.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) { CampusCard(content = { CampusCardContent(dailyMenu) }) }
    }
}
