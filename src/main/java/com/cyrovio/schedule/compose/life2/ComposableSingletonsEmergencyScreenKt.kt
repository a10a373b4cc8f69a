/*
 * Holds the emergency screen's fixed list content. Four section headers mark the scenario picker,
 * the plan numbers, the safety self-check and the assembly points. Two empty states cover no
 * announcements and no lost-and-found clues, and a spacer closes the list. Each value is created
 * once, on first access, and shared after that.
 */
package com.cyrovio.schedule.compose.life2

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Lambda instances for stateless LazyListScope content in [EmergencyScreen]. */
internal object ComposableSingletonsEmergencyScreenKt {
    internal val header1: @Composable LazyItemScope.() -> Unit = @Composable {
        CampusSectionHeader(title = "选择场景", subtitle = "不同场景拨打顺序不同")
    }

    /**
     * The subtitle says the numbers are listed in dialing order. The ordering itself is not done
     * here, so this text holds only if the list that follows is already sorted.
     */
    internal val header2: @Composable LazyItemScope.() -> Unit = @Composable {
        CampusSectionHeader(title = "预案号码", subtitle = "按拨打顺序排列")
    }

    internal val header3: @Composable LazyItemScope.() -> Unit = @Composable {
        CampusSectionHeader(title = "安全自查", subtitle = "照着检查一遍")
    }

    internal val header4: @Composable LazyItemScope.() -> Unit = @Composable {
        CampusSectionHeader(title = "集合点", subtitle = "紧急疏散时前往")
    }

    internal val emptyState1: @Composable LazyItemScope.() -> Unit = @Composable {
        CampusEmptyState(title = "暂无公告", body = "有安全通知时会第一时间出现在这里。")
    }

    internal val emptyState2: @Composable LazyItemScope.() -> Unit = @Composable {
        // This empty state is for lost-and-found clues. It suggests switching category or posting
        // a lost item.
        CampusEmptyState(title = "没有相关线索", body = "换个类别看看，或发布一条你丢失的物品。")
    }

    internal val spacer1: @Composable LazyItemScope.() -> Unit = @Composable {
        Spacer(Modifier.height(campusBottomSpace()))
    }
}
