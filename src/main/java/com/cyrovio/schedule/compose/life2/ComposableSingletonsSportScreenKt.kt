/*
 * Holds the sport screen's fixed list content. Three empty states cover no venues of the chosen
 * type, no exercise records and no fitness test standards. Two headers mark the quick check-in
 * section and the user's own results, and a bottom spacer closes the list.
 */
package com.cyrovio.schedule.compose.life2

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Lambda instances for stateless LazyListScope content in [SportScreen]. */
internal object ComposableSingletonsSportScreenKt {
    internal val emptyState1: @Composable LazyItemScope.() -> Unit = @Composable {
        CampusEmptyState(title = "没有该类型的场馆", body = "换个项目类型看看，或稍后再来。")
    }

    internal val emptyState2: @Composable LazyItemScope.() -> Unit = @Composable {
        // The body names the venue booking tab and its check-in button by their displayed labels,
        // so renaming either means editing this string.
        CampusEmptyState(title = "还没有运动记录", body = "在「场馆预约」页点「打卡」记录一次运动时长。")
    }

    internal val header1: @Composable LazyItemScope.() -> Unit = @Composable {
        CampusSectionHeader(title = "快速打卡", subtitle = "选择场馆登记时长")
    }

    internal val emptyState3: @Composable LazyItemScope.() -> Unit = @Composable {
        CampusEmptyState(title = "暂无体测标准", body = "接入标准数据后会在这里对照。")
    }

    internal val header2: @Composable LazyItemScope.() -> Unit = @Composable {
        // The subtitle says results are compared with the standards, whose absence emptyState3
        // covers.
        CampusSectionHeader(title = "我的成绩", subtitle = "与标准对照")
    }

    internal val spacer1: @Composable LazyItemScope.() -> Unit = @Composable {
        Spacer(Modifier.height(campusBottomSpace()))
    }
}
