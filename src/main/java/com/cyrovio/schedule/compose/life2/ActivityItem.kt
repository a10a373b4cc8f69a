/*
 * Renders one lazy-list row for the activity at an index, pulling signup state and club name
 * through the supplied lookups. Check-in does not call back; it writes the activity into the
 * shared checkInTarget state.
 */
package com.cyrovio.schedule.compose.life2

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.core.data.campus.CampusActivity
import com.cyrovio.schedule.core.data.campus.Club
import com.cyrovio.schedule.core.data.campus.SignupState

private class ActivityItem(
    private val items: List<CampusActivity>,
    private val signupStateOf: (String) -> SignupState,
    private val clubOf: (CampusActivity) -> Club?,
    private val onSignUp: (CampusActivity) -> Unit,
    private val onCancelSignUp: (CampusActivity) -> Unit,
    private val checkInTarget: MutableState<CampusActivity?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // An index outside items throws.
        val activity = items[index]
        Column(Modifier.padding(horizontal = 16.dp, vertical = 3.dp)) {
            ActivityCard(
                activity = activity,
                signupState = signupStateOf(activity.id),
                clubName = clubOf(activity)?.name.orEmpty(),
                onSignUp = remember(onSignUp, activity) { { onSignUp(activity) } },
                onCancelSignUp = remember(onCancelSignUp, activity) {
                    {
                        onCancelSignUp(
                            activity
                        )
                    }
                },
                onCheckIn = remember(activity) { { checkInTarget.value = activity } },
            )
        }
    }
}
