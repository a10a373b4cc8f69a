package com.cyrovio.schedule.compose.xxt

import com.cyrovio.schedule.core.data.xxt.XxtExamItem

internal class ExamItemContentTypeLambda(
    private val items: List<XxtExamItem>,
) : (Int) -> Any? {
    // Items have no distinct content type; only the lookup is performed.
    override fun invoke(p1: Int): Any? {
        items[p1]
        // Null gives every row the same content type, so rows can be reused freely.
        return null
    }
}
