/*
 * Renders one menu dish as a padded card inside a lazy list, using a composable function object
 * that the list calls with an item index.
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
import com.cyrovio.schedule.core.data.campus.MenuDish

internal class CampusDishItem(
    private val dishes: List<MenuDish>
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must lie within dishes, or the list lookup
        // throws.
        val dish = dishes[index]
        Column(
            modifier = Modifier.padding(
                horizontal = 16.dp,
                vertical = 3.dp
            ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            CampusCard(content = CampusDishCardContent(dish))
        }
    }
}
