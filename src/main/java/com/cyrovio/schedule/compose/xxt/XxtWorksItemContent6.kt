/*
 * Serves as a composable per-index item lambda for a lazy list, with the item list, time value and
 * click callback fixed at construction.
 */
package com.cyrovio.schedule.compose.xxt

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.cyrovio.schedule.core.data.xxt.XxtWorkItem

// Renders the work row for the item at the given index.
internal class XxtWorksItemContent6(
    private val items: List<XxtWorkItem>,
    private val now: Long,
    private val onOpenWork: (XxtWorkItem) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Indices outside items throw IndexOutOfBoundsException, so callers must pass only values
        // below items.size.
        val item = items[index]
        XxtWorkRow(item, now, onOpenWork)
    }

}
