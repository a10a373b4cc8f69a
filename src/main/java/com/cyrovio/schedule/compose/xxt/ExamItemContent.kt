/*
 * Renders the exam at a lazy-list index as an XxtExamRow in list mode, sharing one timestamp and
 * click callback across every row.
 */
package com.cyrovio.schedule.compose.xxt

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.cyrovio.schedule.core.data.xxt.XxtExamItem

internal class ExamItemContent(
    private val items: List<XxtExamItem>,
    private val now: Long,
    private val onOpenExam: (XxtExamItem) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Index must lie within items' bounds.
        val exam = items[index]
        XxtExamRow(
            item = exam,
            now = now,
            onClick = onOpenExam,
            isListMode = true,
        )
    }
}
