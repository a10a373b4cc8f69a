/*
 * Renders one emergency contact of a lazy list as a padded card. The card's click calls the shared
 * call callback with the contact found at the given index.
 */
package com.cyrovio.schedule.compose.life2

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.cyrovio.schedule.core.data.campus.EmergencyContact

internal class EmergencyContactItem(
    private val items: List<EmergencyContact>,
    private val onCall: (EmergencyContact) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val contact = items[index]
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 3.dp)) {
            // Remembering the lambda keyed on both onCall and contact keeps the same click handler
            // across recompositions until either of them changes. The card therefore gets a stable
            // argument.
            val onClick = remember(onCall, contact) { { onCall(contact) } }
            EmergencyContactCard(contact, onClick)
        }
    }
}
