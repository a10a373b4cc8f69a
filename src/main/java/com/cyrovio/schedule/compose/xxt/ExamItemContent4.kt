package com.cyrovio.schedule.compose.xxt

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.cyrovio.schedule.core.data.xxt.XxtExamItem

internal class ExamItemContent4(
    private val items: List<XxtExamItem>,
    private val now: Long,
    private val onOpenExam: (XxtExamItem) -> Unit,
) {
    @Composable
    operator fun invoke(
        p1: LazyItemScope,
        p2: Int,
    ) {
        val exam = items[p2]
        // isListMode is not passed, so XxtExamRow's default applies; ExamItemContent passes true
        // instead.
        XxtExamRow(
            item = exam,
            now = now,
            onClick = onOpenExam,
        )
    }
}
