/*
 * Binds one exam to the open callback, giving an action that takes no arguments and calls it.
 */
package com.cyrovio.schedule.compose.xxt

import com.cyrovio.schedule.core.data.xxt.XxtExamItem

private class XxtFavoritesExamOpenAction(
    private val onOpenExam: (XxtExamItem) -> Unit,
    private val exam: XxtExamItem
) : () -> Unit {
    override fun invoke() = onOpenExam(exam)
}
