/*
 * Draws one fitness result from a lazy list as a padded card. The list passes in the item scope
 * and the position, and the position picks the result from items.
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

import com.cyrovio.schedule.core.data.campus.FitnessResult

private class SportFitnessItem(private val items: List<FitnessResult>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside 0 until items.size throws IndexOutOfBoundsException.
        val result = items[index]
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 3.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            CampusCard { fitnessCardContent(result) }
        }
    }
}
