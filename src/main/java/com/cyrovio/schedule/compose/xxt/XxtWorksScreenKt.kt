/*
 * Provides the works screen's loading item and its empty state: a works glyph with a title and a
 * body saying that pulling down re-syncs.
 */
package com.cyrovio.schedule.compose.xxt

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.cyrovio.schedule.compose.uikit.DsColor

/**
 * XxtWorksScreen 的私有辅助。
 */
private const val LOADING_WORKS = "正在获取作业列表…"

private const val EMPTY_TITLE_WORKS = "暂无作业"

private const val EMPTY_BODY_WORKS = "学习通发布作业后会出现在这里；下拉可重新同步。"

private val loadingWorks: @Composable LazyItemScope.() -> Unit = {
    XxtLoadingBlock(LOADING_WORKS)
}

/**
 * The helper tint keeps the empty-state glyph muted.
 */
private val emptyWorks: @Composable LazyItemScope.() -> Unit = {
    XxtMessageBlock(XxtGlyph.Works, EMPTY_TITLE_WORKS, EMPTY_BODY_WORKS, tint = DsColor.textHelper)
}
