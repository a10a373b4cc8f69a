/*
 * Holds one shared composable lambda that emits a 4dp-high Spacer as a lazy-list item; being a
 * single val, the same instance is reused everywhere.
 */
package com.cyrovio.schedule.compose.poster

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object `ComposableSingletons$PosterStudioScreenKt` {
    // 列表中的 4dp 间距项。
    internal val `lambda$1906940482`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(4.dp))
    }
}
