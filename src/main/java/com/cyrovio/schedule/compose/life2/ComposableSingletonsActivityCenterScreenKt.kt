/*
 * Holds the activity center list's fixed item content as lambda values: a placeholder for when
 * there are no clubs, one for when there are no sign-up records, and a bottom spacer. The object
 * creates each lambda once, on first access, and every later use gets that same instance.
 */
package com.cyrovio.schedule.compose.life2

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Lambda instances for stateless LazyListScope content in [ActivityCenterScreen]. */
internal object ComposableSingletonsActivityCenterScreenKt {
    internal val emptyState1: @Composable LazyItemScope.() -> Unit = @Composable {
        CampusEmptyState(title = "暂无社团", body = "接入社团数据后这里会列出招新信息。")
    }

    internal val emptyState2: @Composable LazyItemScope.() -> Unit = @Composable {
        CampusEmptyState(title = "还没有报名记录", body = "报名活动后可以在这里签到并累积学分。")
    }

    /**
     * The spacer's height comes from campusBottomSpace(), so this list ends with the same bottom
     * gap as the other campus screens.
     */
    internal val spacer1: @Composable LazyItemScope.() -> Unit = @Composable {
        Spacer(Modifier.height(campusBottomSpace()))
    }
}
