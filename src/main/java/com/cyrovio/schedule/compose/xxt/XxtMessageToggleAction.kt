/*
 * Packages one notice with the shared expanded and locally-read key sets and the mark-read
 * callback into a no-argument callback that hands them all to toggleExpanded.
 */
package com.cyrovio.schedule.compose.xxt

import androidx.compose.runtime.MutableState

import com.cyrovio.schedule.core.data.xxt.XxtNoticeItem

internal class XxtMessageToggleAction(
    private val notice: XxtNoticeItem,
    private val expandedKeys: MutableState<Set<String>>,
    private val onMarkRead: (String) -> Unit,
    private val locallyReadKeys: MutableState<Set<String>>,
) : () -> Unit {

    override fun invoke() {
        toggleExpanded((expandedKeys), (onMarkRead), (locallyReadKeys), (notice))
        return
    }
}
