/*
 * Renders one lazy-list row for the signup record at an index, finding its activity by id and
 * showing both in a campus card.
 */
package com.cyrovio.schedule.compose.life2

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.core.data.campus.CampusActivity
import com.cyrovio.schedule.core.data.campus.SignupRecord

private class SignupRecordItem(
    private val items: List<SignupRecord>,
    private val activities: List<CampusActivity>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val record = items[index]
        // Linear scan for each row where the first match wins; with no matching id the activity is
        // null, and the card still gets the record.
        val activity = activities.firstOrNull { it.id == record.activityId }
        Column(Modifier.padding(horizontal = 16.dp, vertical = 3.dp)) {
            CampusCard(content = SignupCardContent(activity, record))
        }
    }
}
