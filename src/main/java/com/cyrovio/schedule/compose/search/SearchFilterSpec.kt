package com.cyrovio.schedule.compose.search

/** 搜索过滤项：展示名、前缀与别名。 */
internal data class SearchFilterSpec(
    val label: String,
    val prefix: String,
    val aliases: List<String>,
)
