/*
 * Draws one club from the list as a card: invoke picks the club at the given index and places its
 * card content inside a padded column. The list is fixed when the object is built, so each call
 * reads from that same list.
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

import com.cyrovio.schedule.core.data.campus.Club

class CampusClubItemContent(
    private val items: List<Club>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the list lookup throws IndexOutOfBoundsException.
        val club = items[index]
        // 3 dp above and below each row means two neighbouring rows sit 6 dp apart from this
        // padding alone.
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 3.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            CampusCard {
                CampusClubCardContent(club = club)
            }
        }
    }
}
