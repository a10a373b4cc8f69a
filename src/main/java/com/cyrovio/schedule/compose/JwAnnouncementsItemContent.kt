/*
 * Renders one announcement card for a lazy list. invoke picks the item at the given index and
 * builds a click action for it with jwAnnouncementClickAction, passing along the shared detail,
 * loading and selected-item states. It then wraps JwAnnouncementCardContent in an AhutCard that
 * runs that action on click.
 */
package com.cyrovio.schedule.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.cyrovio.schedule.core.data.JwApi
import com.kyant.backdrop.Backdrop
import kotlinx.coroutines.CoroutineScope

class JwAnnouncementsItemContent(
    private val items: List<JwApi.JwAnnouncementItem>,
    private val backdrop: Backdrop,
    private val scope: CoroutineScope,
    private val jw: JwApi,
    private val detailItem: MutableState<JwApi.JwAnnouncementItem?>,
    private val detail: MutableState<JwApi.JwAnnouncementDetail?>,
    private val detailLoading: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // An index outside items throws.
        val item = items[index]
        // The action is rebuilt only when item, scope or jw changes. The state holders are not
        // keys, so a new holder instance alone keeps the old action.
        val onAnnouncementClick = remember(item, scope, jw) {
            jwAnnouncementClickAction(item, scope, detailItem, detail, detailLoading, jw)
        }
        AhutCard(
            backdrop,
            Modifier.clickable(onClick = onAnnouncementClick),
        ) {
            JwAnnouncementCardContent(item)
        }
    }
}
