/*
 * Binds one work item to the remove callback, giving an action that takes no arguments and calls
 * it.
 */
package com.cyrovio.schedule.compose.xxt

import com.cyrovio.schedule.core.data.xxt.XxtWorkItem

private class XxtFavoritesWorkRemoveAction(
    private val onRemoveWork: (XxtWorkItem) -> Unit,
    private val work: XxtWorkItem
) : () -> Unit {
    override fun invoke() = onRemoveWork(work)
}
