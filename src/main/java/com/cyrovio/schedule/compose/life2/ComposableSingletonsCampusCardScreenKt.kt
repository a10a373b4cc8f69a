/*
 * Holds the campus card list's fixed item content: a placeholder for an empty spending history,
 * the top-up section header and a closing spacer. Each value is a composable lambda with a
 * LazyItemScope receiver, so it can be handed straight to a lazy list item.
 */
package com.cyrovio.schedule.compose.life2

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Lambda instances for stateless LazyListScope content in [CampusCardScreen]. */
internal object ComposableSingletonsCampusCardScreenKt {
    internal val emptyState1: @Composable LazyItemScope.() -> Unit = @Composable {
        CampusEmptyState(
            title = "还没有消费记录",
            body = "在校园卡刷卡消费后，流水会自动出现在这里。",
        )
    }

    /**
     * Unlike the empty states, this value draws a section header, with both a title and a subtitle
     * for the top-up records.
     */
    internal val header1: @Composable LazyItemScope.() -> Unit = @Composable {
        CampusSectionHeader(title = "充值记录", subtitle = "最近的充值单")
    }

    internal val spacer1: @Composable LazyItemScope.() -> Unit = @Composable {
        Spacer(Modifier.height(campusBottomSpace()))
    }
}
