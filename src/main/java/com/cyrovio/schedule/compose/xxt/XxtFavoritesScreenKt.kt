/*
 * Provides the favourites screen's loading item and one empty-group message for each favourite
 * kind: works, exams and discussion topics.
 */
package com.cyrovio.schedule.compose.xxt

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * XxtFavoritesScreen 的私有辅助。
 */
private const val LOADING_FAVORITES = "正在获取收藏夹…"

private const val EMPTY_WORKS = "还没有收藏的作业"

private const val EMPTY_EXAMS = "还没有收藏的考试"

private const val EMPTY_TOPICS = "还没有收藏的讨论"

/**
 * The three empty items below differ only in their text, and each is shown through
 * XxtFavoriteGroupEmpty.
 */
private val loadingFavorites: @Composable LazyItemScope.() -> Unit = {
    XxtDetailLoading(LOADING_FAVORITES)
}

private val emptyWorks: @Composable LazyItemScope.() -> Unit = {
    XxtFavoriteGroupEmpty(EMPTY_WORKS)
}

private val emptyExams: @Composable LazyItemScope.() -> Unit = {
    XxtFavoriteGroupEmpty(EMPTY_EXAMS)
}

private val emptyTopics: @Composable LazyItemScope.() -> Unit = {
    XxtFavoriteGroupEmpty(EMPTY_TOPICS)
}
