/*
 * Provides the exams screen's loading list item.
 */
package com.cyrovio.schedule.compose.xxt

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * XxtExamsScreen 的私有辅助。
 */
private const val LOADING_EXAMS = "正在获取考试安排…"

/**
 * Shown through XxtLoadingBlock rather than XxtDetailLoading.
 */
private val loadingExams: @Composable LazyItemScope.() -> Unit = {
    XxtLoadingBlock(LOADING_EXAMS)
}
