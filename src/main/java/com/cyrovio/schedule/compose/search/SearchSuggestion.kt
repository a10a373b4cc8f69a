package com.cyrovio.schedule.compose.search

/** 建议行；[recent] 表示是否来自最近搜索。 */
internal data class SearchSuggestion(val text: String, val recent: Boolean)
