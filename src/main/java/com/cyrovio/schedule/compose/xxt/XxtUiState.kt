/*
 * Holds one snapshot of the works, exams and notices lists, each with its own loading flag and
 * error text, plus a shared refreshing flag and last-update time.
 */
package com.cyrovio.schedule.compose.xxt

import com.cyrovio.schedule.core.data.xxt.XxtExamItem
import com.cyrovio.schedule.core.data.xxt.XxtNoticeItem
import com.cyrovio.schedule.core.data.xxt.XxtWorkItem

/**
 * The defaults give the starting state: empty lists, nothing loading, no errors, no update time.
 */
data class XxtUiState(
    val works: List<XxtWorkItem> = emptyList(),
    val exams: List<XxtExamItem> = emptyList(),
    val notices: List<XxtNoticeItem> = emptyList(),
    val worksLoading: Boolean = false,
    val examsLoading: Boolean = false,
    val noticesLoading: Boolean = false,
    val refreshing: Boolean = false,
    val worksError: String? = null,
    val examsError: String? = null,
    val noticesError: String? = null,
    val updatedAtMillis: Long? = null,
)
