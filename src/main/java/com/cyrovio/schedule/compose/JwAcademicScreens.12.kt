package com.cyrovio.schedule.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.core.data.DailyCache
import com.cyrovio.schedule.core.data.JwApi
import com.kyant.backdrop.Backdrop
import kotlinx.coroutines.CoroutineScope

// Announcement list entry: title on one row, publish time below it when present.
@Composable
private fun LazyItemScope.AnnouncementItem(
    backdrop: Backdrop,
    item: JwApi.JwAnnouncementItem,
) {
    AhutCard(backdrop) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the title the row's remaining width.
            AhutText(item.title, palTextPrimary, 15, FontWeight.Bold, Modifier.weight(1f))
        }
        // For an empty publish time, the spacer and the time are both skipped, leaving no gap
        // under the title.
        if (item.publishTime.isNotEmpty()) {
            Spacer(modifier = Modifier.height(4.dp))
            AhutText(item.publishTime, palTextHelper, 11)
        }
    }
}

@Composable
private fun LazyItemScope.AnnouncementBody(
    backdrop: Backdrop,
    body: MutableState<String>,
) {
    AhutCard(backdrop) {
        // An empty body falls back to the placeholder text, so the card is never blank.
        AhutText(
            body.value.ifEmpty { "暂无内容" },
            palTextBody,
            13,
        )
    }
}

@Composable
private fun LazyItemScope.AnnouncementRefresh(
    scope: CoroutineScope,
    api: JwApi,
    cache: DailyCache,
    onLoginExpired: () -> Unit,
    loading: MutableState<Boolean>,
    load: (force: Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top,
    ) {
        // Disabled while loading.value is true, so this button cannot start a second load until
        // the flag clears; meanwhile the label shows the loading text. The click lambda calls load
        // with force = false and is remembered, rebuilt only when scope, api, cache or
        // onLoginExpired change.
        AhutButton(
            if (loading.value) "加载中…" else "刷新",
            remember(scope, api, cache, onLoginExpired) {
                { load(false) }
            },
            Modifier,
            AhutButtonVariant.Secondary,
            !loading.value,
            true,
        )
    }
}

@Composable
private fun LazyItemScope.AnnouncementError(
    scope: CoroutineScope,
    api: JwApi,
    cache: DailyCache,
    onLoginExpired: () -> Unit,
    error: MutableState<String>,
    load: (force: Boolean) -> Unit,
) {
    // Retry makes the same remembered call as the refresh button: load with force = false.
    ErrorCard(
        title = "查询失败",
        message = error.value,
        onRetry = remember(scope, api, cache, onLoginExpired) {
            { load(false) }
        },
    )
}
