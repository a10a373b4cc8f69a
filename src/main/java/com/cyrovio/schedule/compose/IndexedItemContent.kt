/*
 * Renders one lazy-list entry by casting the item at the index to XxtQuestion and drawing it with
 * XxtQuestionCard, the shared backdrop and the index.
 */
package com.cyrovio.schedule.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.cyrovio.schedule.core.network.XxtApi
import com.kyant.backdrop.Backdrop

private class IndexedItemContent(
    private val items: List<Any?>,
    private val backdrop: Backdrop
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        XxtQuestionCard(backdrop, items[index] as XxtApi.XxtQuestion, index)
    }
}
