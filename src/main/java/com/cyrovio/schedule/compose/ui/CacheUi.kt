/*
 * Turns an update time in epoch milliseconds into a short relative label and shows it as small
 * helper text. formatRelativeTime feeds both composables: CacheFreshnessRow adds a refreshing
 * state and an optional refresh action, while CacheFreshnessText only shows the label.
 */
package com.cyrovio.schedule.compose.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.AhutText
import com.cyrovio.schedule.compose.palTextHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A non-positive at means never updated; an at in the future clamps to zero minutes and reads as
 * just now.
 */
fun formatRelativeTime(at: Long, now: Long = System.currentTimeMillis()): String {
    if (at <= 0) return "尚未更新"
    val diffMinutes = ((now - at).coerceAtLeast(0) / 60_000L)
    return when {
        diffMinutes < 1L -> "刚刚"
        diffMinutes < 60L -> "$diffMinutes 分钟前"
        // Hours round down, so 150 minutes gives 2; from 1440 minutes on, a month-day clock time
        // is shown instead.
        diffMinutes < 24 * 60L -> "${diffMinutes / 60} 小时前"
        else -> SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(at))
    }
}

@Composable
fun CacheFreshnessRow(
    updatedAt: Long,
    refreshing: Boolean,
    modifier: Modifier = Modifier,
    onRefresh: (() -> Unit)? = null,
) {
    // Nothing to show before the first update unless a refresh is running
    if (updatedAt <= 0L && !refreshing) return
    Row(
        modifier = modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AhutText(
            if (refreshing) "正在更新数据…" else "数据更新于 ${formatRelativeTime(updatedAt)}",
            palTextHelper,
            11
        )
        // The refresh label is hidden while refreshing, so it cannot start a second refresh.
        if (onRefresh != null && !refreshing) {
            AhutText(
                "刷新",
                palTextHelper,
                11,
                FontWeight.Bold,
                Modifier.clickable { onRefresh() }
            )
        }
    }
}

/**
 * Unlike the row, this always renders, even when updatedAt is non-positive.
 */
@Composable
fun CacheFreshnessText(updatedAt: Long, modifier: Modifier = Modifier) {
    AhutText(
        "数据更新于 ${formatRelativeTime(updatedAt)}",
        palTextHelper,
        11,
        modifier = modifier
    )
}
