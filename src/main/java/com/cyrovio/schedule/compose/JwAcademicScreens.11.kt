package com.cyrovio.schedule.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.core.data.DailyCache
import com.cyrovio.schedule.core.data.JwApi
import com.kyant.backdrop.Backdrop
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Builds the lazy list content for the announcements screen: the back row,
// the selected announcement, the cache status line and the result items.
private fun LazyListScope.announcementsListContent(
    selectedItem: MutableState<JwApi.JwAnnouncementItem?>,
    isDetailLoading: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    cacheTime: MutableState<Long>,
    cacheIsStale: MutableState<Boolean>,
    cacheSource: MutableState<String>,
    backdrop: Backdrop,
    scope: CoroutineScope,
    api: JwApi,
    cache: DailyCache,
    announcements: MutableState<List<JwApi.JwAnnouncementItem>?>,
    isLoading: MutableState<Boolean>,
    lastQuery: MutableState<String>,
    onBack: () -> Unit,
) {
    // ── Header row (top of content) ──────────────────────────────────────────
    item { Header() }

    // A selected item switches the whole list to the detail view.
    val selected = selectedItem.value
    if (selected != null) {
        item {
            // Back-to-list row for detail view
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
            ) {
                // Going back also clears the search query, so the list reopens unfiltered.
                Box(
                    modifier = Modifier.clip(RoundedCornerShape(50)).clickable { selectedItem.value = null; searchQuery.value = "" }.padding(horizontal = 12.dp, vertical = 7.dp),
                    contentAlignment = Alignment.TopStart,
                ) { AhutText("‹ 返回列表", palAccent, 13, FontWeight.Bold) }
            }
        }
        item { announcementHeader(backdrop, selected) }
        if (isDetailLoading.value) {
            item { LoadingPlaceholder("加载公告详情...") }
        } else {
            item { announcementBodyPlaceholder(backdrop, searchQuery) }
        }
    } else {
        item { CacheStatusLine(lastUpdated = cacheTime.value, isStale = cacheIsStale.value, source = cacheSource.value) }
        item { announcementsSearchHeader(scope, api, cache, onBack, isLoading, cacheIsStale, lastQuery, announcements, cacheTime, cacheSource) }
        val listLoading = isLoading.value
        val listAnnouncements = announcements.value
        val lastQuerySnapshot = lastQuery.value

        // The loading placeholder appears only when no list exists yet, so an already loaded list
        // stays visible while it refreshes.
        if (listLoading && listAnnouncements == null) {
            item { LoadingPlaceholder("加载官网公告...") }
        } else if (lastQuerySnapshot.isNotEmpty() && listAnnouncements == null) {
            // A query is set but no list has been loaded yet
            item { announcementsSearchResults(scope, api, cache, onBack, lastQuery, cacheIsStale, isLoading, announcements, cacheTime, cacheSource) }
        } else if (listAnnouncements != null) {
            // An empty list means a load finished with no results, while null means nothing has
            // been loaded.
            if (listAnnouncements.isEmpty()) { item { EmptyPlaceholder("暂无公告数据") } }
            else items(listAnnouncements) { announcement ->
                GlassCard(backdrop = backdrop, modifier = Modifier.padding(horizontal = AcademicCardHorizontalPadding).padding(bottom = AcademicCardBottomPadding).fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                if (announcement.articleUrl.isNotBlank()) {
                                    // The list stays on screen during this fetch, because
                                    // isDetailLoading is only read in the selected-item branch.
                                    scope.launch {
                                        isDetailLoading.value = true
                                        // Any failure while fetching the detail yields null, so
                                        // the list item itself is shown instead and the user still
                                        // reaches a detail view.
                                        val detailed = try { api.getJwAnnouncementDetail(announcement.articleUrl, forceRefresh = true) } catch (_: Throwable) { null }
                                        selectedItem.value = detailed ?: announcement
                                        // The selection is set before the loading flag clears, so
                                        // the detail branch never shows a stale loading
                                        // placeholder after the fetch.
                                        isDetailLoading.value = false
                                    }
                                } else selectedItem.value = announcement
                            }.padding(horizontal = 12.dp, vertical = 9.dp),
                    ) {
                        AhutText(announcement.title, palTextPrimary, AcademicTextSizeBody, FontWeight.Medium, maxLines = 1)
                        // Only non-empty fields are joined, with an em space between them, so a
                        // missing visit count leaves just the date and no separator.
                        val ds = listOf(announcement.publishDate, announcement.visitCount).filter { it.isNotEmpty() }.joinToString("\u2003")
                        // If both fields are empty, the metadata line is left out.
                        if (ds.isNotEmpty()) AhutText(ds, palTextPrimary.copy(alpha = 0.56f), AcademicTextSizeCaption)
                        // The detail hint appears only for items that have an article URL to
                        // fetch.
                        if (announcement.articleUrl.isNotBlank()) AhutText("点击查看详情  \u203a", palAccent, AcademicTextSizeCaption)
                    }
                }
            }
        } else { item { EmptyPlaceholder("搜索公告内容") } }
    }
}
