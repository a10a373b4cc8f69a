/*
 * Renders one exam row of a lazy list by taking the exam at the given index and drawing its card
 * content, with the view model and color, inside an XxtCard over the backdrop.
 */
package com.cyrovio.schedule.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.cyrovio.schedule.core.network.XxtApi
import com.kyant.backdrop.Backdrop

/** 考试列表项内容：用 XxtCard 包装单场考试的卡片 */
@Composable
internal fun LazyItemScope.XxtExamItemContent(
    items: List<XxtApi.XxtExam>,
    idx: Int,
    backdrop: Backdrop,
    vm: AppViewModel,
    color: Long,
) {
    // idx must lie within items, or this throws IndexOutOfBoundsException.
    val exam = items[idx]
    XxtCard(backdrop) {
        XxtExamCardContent(exam, vm, color)
    }
}
