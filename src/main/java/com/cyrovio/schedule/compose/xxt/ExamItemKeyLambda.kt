/*
 * Derives a lazy-list key per index by handing key both the index and its item.
 */
package com.cyrovio.schedule.compose.xxt

import com.cyrovio.schedule.core.data.xxt.XxtExamItem

internal class ExamItemKeyLambda(
    private val key: (Int, XxtExamItem) -> Any,
    private val items: List<XxtExamItem>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(p1, items[p1])
}
