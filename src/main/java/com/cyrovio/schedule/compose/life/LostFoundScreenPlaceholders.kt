/*
 * Empty-state lambdas for the lost-and-found list, each rendering LifeEmptyState inside a
 * ColumnScope.
 */
package com.cyrovio.schedule.compose.life

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal val noInfoPlaceholder: @Composable ColumnScope.() -> Unit = {
    LifeEmptyState(title = "还没有失物招领信息", description = "丢了东西或捡到东西都可以发布，发布后在这里按分类查找。")
}

/**
 * The hint reads LostFoundCategory.ALL.label when composed, so renaming that label changes this
 * message too.
 */
internal val noMatchPlaceholder: @Composable ColumnScope.() -> Unit = {
    LifeEmptyState(
        title = "没有符合条件的信息",
        description = "把分类切回「${LostFoundCategory.ALL.label}」或取消「只看我发布的」。"
    )
}
