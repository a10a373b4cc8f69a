/*
 * Holds the dorm screen's fixed list content: placeholders for missing building info, an empty
 * repair list and no bills, a room detail header, and a bottom spacer. The object builds each
 * lambda once and reuses it.
 */
package com.cyrovio.schedule.compose.life2

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Lambda instances for stateless LazyListScope content in [DormScreen]. */
internal object ComposableSingletonsDormScreenKt {
    internal val emptyState1: @Composable LazyItemScope.() -> Unit = @Composable {
        CampusEmptyState(title = "暂无楼栋信息", body = "绑定宿舍后即可查看楼栋与房间。")
    }

    internal val header1: @Composable LazyItemScope.() -> Unit = @Composable {
        // Only a title is given, so the header uses CampusSectionHeader's default subtitle.
        CampusSectionHeader(title = "房间详情")
    }

    internal val emptyState2: @Composable LazyItemScope.() -> Unit = @Composable {
        // The body lists water, power and door locks as the repair cases that can be reported.
        CampusEmptyState(title = "还没有报修单", body = "房间里的水、电、门锁有问题时，可以在这里提交报修。")
    }

    internal val emptyState3: @Composable LazyItemScope.() -> Unit = @Composable {
        CampusEmptyState(title = "暂无账单", body = "抄表结算后，账单会出现在这里。")
    }

    internal val spacer1: @Composable LazyItemScope.() -> Unit = @Composable {
        Spacer(Modifier.height(campusBottomSpace()))
    }
}
