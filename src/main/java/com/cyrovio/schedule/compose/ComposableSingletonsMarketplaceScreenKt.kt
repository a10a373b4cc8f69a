/*
 * Fixed ColumnScope loading hints for AhutCard on the marketplace screens, built once as object
 * vals.
 */
package com.cyrovio.schedule.compose

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** AhutCard 中的加载提示内容。 */
internal object ComposableSingletonsMarketplaceScreenKt {
    internal val marketplaceCard472: @Composable ColumnScope.() -> Unit = {
        AhutText("正在加载校内二手市场…", PalTextHelper, 13)
    }

    /**
     * Loading text for details, whereas marketplaceCard472 announces that the campus second-hand
     * market is loading.
     */
    internal val marketplaceCard699: @Composable ColumnScope.() -> Unit = {
        AhutText("加载详情中…", PalTextHelper, 13)
    }
}
