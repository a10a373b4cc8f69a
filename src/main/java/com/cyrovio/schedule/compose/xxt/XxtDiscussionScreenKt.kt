/*
 * Provides the discussion screen's loading-state list item.
 */
package com.cyrovio.schedule.compose.xxt

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * XxtDiscussionScreen 的私有辅助。
 */
private const val LOADING_TOPICS = "正在获取讨论主题…"

/**
 * Can only be invoked inside a lazy list item.
 */
private val loadingTopics: @Composable LazyItemScope.() -> Unit = {
    XxtDetailLoading(LOADING_TOPICS)
}

internal val loadingTopicsPlaceholder: @Composable LazyItemScope.() -> Unit get() = loadingTopics
