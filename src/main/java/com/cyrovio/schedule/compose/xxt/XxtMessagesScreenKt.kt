/*
 * Provides the messages screen's loading list item.
 */
package com.cyrovio.schedule.compose.xxt

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * XxtMessagesScreen 的私有辅助。
 */
private const val LOADING_MESSAGES = "正在获取消息…"

/**
 * Shown through XxtLoadingBlock inside a lazy list item.
 */
private val loadingMessages: @Composable LazyItemScope.() -> Unit = {
    XxtLoadingBlock(LOADING_MESSAGES)
}
