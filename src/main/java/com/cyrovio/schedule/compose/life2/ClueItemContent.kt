/*
 * Draws one lost-clue row of a lazy list: the item at the given index is cast to LostClue and
 * shown in a padded card, with the claim callback passed to the card content.
 */
package com.cyrovio.schedule.compose.life2

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.cyrovio.schedule.core.data.campus.LostClue

private class ClueItemContent(
    private val items: List<@JvmSuppressWildcards Any>,
    private val onClaimClue: (@JvmSuppressWildcards LostClue) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if that index holds any other item type.
        val clue = items[index] as LostClue
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 3.dp)) {
            CampusCard { ClueCardContent(clue, onClaimClue) }
        }
    }
}
