package com.cyrovio.schedule.compose.search

import com.cyrovio.schedule.core.domain.search.SearchHit
import com.cyrovio.schedule.core.domain.search.SearchIndex
import com.cyrovio.schedule.core.domain.search.SearchQuery
import com.cyrovio.schedule.core.domain.search.SearchRanking

/** 按查询对索引排序，得到命中列表。 */
internal fun rankSearchHits(index: SearchIndex, query: SearchQuery): List<SearchHit> =
    SearchRanking.rank(index, query)
