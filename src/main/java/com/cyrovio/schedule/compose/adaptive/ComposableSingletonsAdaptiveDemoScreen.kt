/*
 * Holds fixed sample composables for an adaptive demo screen as properties of a singleton object,
 * so each lambda is created once and reused by every caller. summaryBar has a LazyItemScope
 * receiver, so it can only run inside a lazy list item, while the other lambdas take no receiver.
 * All content is hard-coded text with no-op click handlers, and the lambdas share no state.
 */
package com.cyrovio.schedule.compose.adaptive

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsType

/**
 * Internal singleton holding composable lambdas for the adaptive sample.
 */
object ComposableSingletonsAdaptiveDemoScreen {
    /** Summary bar list item. */
    val summaryBar: @Composable (LazyItemScope.() -> Unit) =
        {
            ListDetailSummaryBar(
                items = listOf(
                    "本周" to "8 门",
                    "学分" to "30.5",
                    "调课" to "1 次",
                ),
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
            )
        }

    /** Filter chip row with the first chip selected. */
    val filterChips: @Composable (() -> Unit) =
        {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Only this chip passes selected = true; the other three leave selected to
                // AdaptiveChip's default, and every onClick is empty, so tapping changes nothing.
                AdaptiveChip(label = "全部", selected = true, onClick = {})
                AdaptiveChip(label = "本周", onClick = {})
                AdaptiveChip(label = "调课", onClick = {})
                AdaptiveChip(label = "已完成", onClick = {})
            }
        }

    /** Empty state for a single pane. */
    val emptyPane: @Composable (() -> Unit) =
        {
            Box(modifier = Modifier.fillMaxWidth().height(128.dp), contentAlignment = Alignment.TopStart) {
                // The enclosing Box is full width and fixed at 128.dp high, and fillMaxSize makes
                // the empty pane fill that box, so the pane stays inside the box rather than
                // growing to the screen.
                AdaptiveEmptyPane(
                    title = "没有选中项",
                    description = "空态只占当前窗格，不会把其他栏一起清空。",
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }

    /** Page-level title. */
    val scheduleTitle: @Composable (() -> Unit) =
        {
            AdaptiveText(text = "本周课表", style = DsType.pageTitle, maxLines = 1)
        }

    /** Text hierarchy sample for title, body and helper levels. */
    val groupTexts: @Composable (() -> Unit) =
        {
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The sp figures inside these strings are only label text; the rendered sizes come
                // from the DsType styles.
                AdaptiveText("分组标题 18sp", style = DsType.title, maxLines = 1)
                // maxLines = 2 lets this longer body sentence wrap once, unlike the one-line title
                // and helper texts.
                AdaptiveText(
                    "正文 15sp：第 8 周共 8 门课程，周五第 3–4 节为单周课。",
                    style = DsType.body,
                    maxLines = 2,
                )
                AdaptiveText("辅助文字 13sp：地点与教师信息。", style = DsType.helper, maxLines = 1)
            }
        }
}
