/*
 * Holds the loading placeholder composables of the widget config screen as fields: loadingItem
 * draws a DsGroupCard whose content, loadingCardContent, shows a loading message followed by the
 * group's bottom spacer.
 */
package com.cyrovio.schedule.compose.widget

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.cyrovio.schedule.compose.uikit.DsGroupBottomSpacer
import com.cyrovio.schedule.compose.uikit.DsGroupCard

/**
 * 配置页加载态用到的 composable lambda 的缓存实例，避免每次重组重新分配。
 */
internal object ComposableSingletonsWidgetConfigScreenKt {
    internal val loadingCardContent: @Composable ColumnScope.() -> Unit = {
        WidgetLoadingState("正在读取配置…")
        DsGroupBottomSpacer()
    }

    internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
        DsGroupCard(content = loadingCardContent)
    }
}
