/*
 * Holds the dining screen's fixed list content: an empty state for food counters, the dish search
 * header, an empty state for dish search results and a bottom spacer.
 */
package com.cyrovio.schedule.compose.life2

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Lambda instances for stateless LazyListScope content in [DiningScreen]. */
internal object ComposableSingletonsDiningScreenKt {
    internal val emptyState1: @Composable LazyItemScope.() -> Unit = @Composable {
        // The five-minute queue figure is plain text in this string and comes from no value here,
        // so it has to be edited by hand if the queue limit changes.
        CampusEmptyState(
            title = "没有符合条件的窗口",
            body = "当前食堂没有窗口，或排队都超过 5 分钟，换个食堂试试。",
        )
    }

    internal val header1: @Composable LazyItemScope.() -> Unit = @Composable {
        CampusSectionHeader(title = "搜菜", subtitle = "按名称或标签查找")
    }

    internal val emptyState2: @Composable LazyItemScope.() -> Unit = @Composable {
        // The body names the vegetarian-only toggle by its label, so it has to stay in step with
        // that label.
        CampusEmptyState(title = "没有匹配的菜", body = "换个关键字，或者关掉「只看素食」再试。")
    }

    internal val spacer1: @Composable LazyItemScope.() -> Unit = @Composable {
        Spacer(Modifier.height(campusBottomSpace()))
    }
}
