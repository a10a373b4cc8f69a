/*
 * Draws one safety-bulletin row of a lazy list: the item at the given index is cast to
 * SafetyBulletin and shown, padded, in a card whose click passes that bulletin to the callback.
 */
package com.cyrovio.schedule.compose.life2

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.cyrovio.schedule.core.data.campus.SafetyBulletin

private class BulletinItemContent(
    private val items: List<@JvmSuppressWildcards Any>,
    private val onOpenBulletin: (@JvmSuppressWildcards SafetyBulletin) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if that index holds any other item type.
        val bulletin = items[index] as SafetyBulletin
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 3.dp)) {
            // Keyed on both callback and bulletin, so the click lambda is reused across
            // recompositions until either changes.
            val openAction = remember(onOpenBulletin, bulletin) {
                { onOpenBulletin(bulletin) }
            }
            CampusCard(onClick = openAction) { BulletinCardContent(bulletin) }
        }
    }
}
