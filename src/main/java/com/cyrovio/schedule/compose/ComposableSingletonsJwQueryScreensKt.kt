/*
 * Fixed LazyListScope.item lambdas that draw LoadingCard, built once as object vals and shared by
 * every caller.
 */
package com.cyrovio.schedule.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** LazyListScope.item 使用的加载占位内容。 */
internal object ComposableSingletonsJwQueryScreensKt {
    internal val loadingItem329: @Composable LazyItemScope.() -> Unit = {
        LoadingCard()
    }

    internal val loadingItem443: @Composable LazyItemScope.() -> Unit = {
        LoadingCard()
    }

    internal val loadingItem522: @Composable LazyItemScope.() -> Unit = {
        LoadingCard()
    }

    /**
     * Unlike the three identical items above, this one passes LoadingCard a message saying the
     * whole building's occupancy matrix is being fetched.
     */
    internal val buildingMatrixLoadingItem: @Composable LazyItemScope.() -> Unit = {
        LoadingCard("正在拉取整栋楼占用矩阵…")
    }
}
