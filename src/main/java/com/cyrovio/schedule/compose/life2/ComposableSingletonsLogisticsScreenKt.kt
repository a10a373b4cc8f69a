/*
 * Holds the logistics screen's fixed list content: an empty state for when no parcel passes the
 * status and courier filters, a header for the courier breakdown and a bottom spacer.
 */
package com.cyrovio.schedule.compose.life2

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Lambda instances for stateless LazyListScope content in [LogisticsScreen]. */
internal object ComposableSingletonsLogisticsScreenKt {
    internal val emptyState1: @Composable LazyItemScope.() -> Unit = @Composable {
        CampusEmptyState(title = "没有符合条件的包裹", body = "换个状态或快递公司筛选试试。")
    }

    internal val header1: @Composable LazyItemScope.() -> Unit = @Composable {
        // The subtitle says the breakdown is by parcel count. That count is worked out where the
        // list is built, not here.
        CampusSectionHeader(title = "公司分布", subtitle = "按包裹数量")
    }

    internal val spacer1: @Composable LazyItemScope.() -> Unit = @Composable {
        Spacer(Modifier.height(campusBottomSpace()))
    }
}
