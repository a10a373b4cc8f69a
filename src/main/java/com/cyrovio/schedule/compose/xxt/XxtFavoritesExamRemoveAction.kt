/*
 * Binds one exam to the remove callback, giving an action that takes no arguments and calls it.
 */
package com.cyrovio.schedule.compose.xxt

import com.cyrovio.schedule.core.data.xxt.XxtExamItem

private class XxtFavoritesExamRemoveAction(
    private val onRemoveExam: (XxtExamItem) -> Unit,
    private val exam: XxtExamItem
) : () -> Unit {
    override fun invoke() = onRemoveExam(exam)
}
