/*
 * Holds the library screen's fixed list content: four empty states, covering no matching books, no
 * loans, no reservations and no purchase suggestions, plus a bottom spacer. The object creates
 * each lambda once and reuses it.
 */
package com.cyrovio.schedule.compose.life2

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Lambda instances for stateless LazyListScope content in [LibraryScreen]. */
internal object ComposableSingletonsLibraryScreenKt {
    internal val emptyState1: @Composable LazyItemScope.() -> Unit = @Composable {
        // The body asks the user to set the category back to its "all" option by that option's
        // displayed label, so the two must match.
        CampusEmptyState(title = "没有匹配的图书", body = "换个关键字，或把分类切回「全部」。")
    }

    internal val emptyState2: @Composable LazyItemScope.() -> Unit = @Composable {
        // Points the user to the collection tab by its displayed name.
        CampusEmptyState(title = "还没有借阅记录", body = "在「馆藏」页借一本书试试。")
    }

    internal val emptyState3: @Composable LazyItemScope.() -> Unit = @Composable {
        // The body says a book can be reserved when it has no copy available.
        CampusEmptyState(title = "暂无预约", body = "想借的书没有副本时可以预约排队。")
    }

    internal val emptyState4: @Composable LazyItemScope.() -> Unit = @Composable {
        CampusEmptyState(title = "暂无荐购申请", body = "馆中没有的书可以提交荐购申请。")
    }

    internal val spacer1: @Composable LazyItemScope.() -> Unit = @Composable {
        Spacer(Modifier.height(campusBottomSpace()))
    }
}
