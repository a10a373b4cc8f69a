package com.cyrovio.schedule.compose.search

import com.cyrovio.schedule.core.data.CourseStore
import com.cyrovio.schedule.core.domain.search.SearchIndex

/** 构建搜索源，异常收进 [Result]。 */
internal fun searchSourceResult(index: SearchIndex, store: CourseStore): Result<SearchSource> =
    runCatching { buildSearchSource(index, store) }
