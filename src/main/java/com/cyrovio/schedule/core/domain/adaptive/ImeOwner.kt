package com.cyrovio.schedule.core.domain.adaptive

/**
 * 键盘应当将其布局归属交给哪一个分区。
 *
 * - [Content]：内容区。
 * - [BottomBar]：底部栏。
 * - [Sheet]：弹层。
 * - [None]：不处理 IME。
 */
enum class ImeOwner(val label: String) {
    /**
     * Labels are display text; nothing here branches on them.
     */
    Content("内容区"),
    BottomBar("底部栏"),
    Sheet("弹层"),
    None("不处理"),
}
