package com.cyrovio.schedule.core.domain.adaptive

/**
 * 界面中的 7 个标准层级，以及每层消费哪几个 inset 边。
 *
 * - [Host]：根层，不消费任何 inset。
 * - [TopBar] / [BottomBar] / [Floating] / [Sheet] / [Dialog] / [Content]：其余六层。
 */
enum class InsetRole(val label: String) {
    /**
     * Host eats nothing. TopBar eats top and sides but not bottom. BottomBar, Floating and Sheet
     * eat bottom and sides but not top.
     */
    Host("宿主"),
    TopBar("顶栏"),
    Content("内容"),
    BottomBar("底部栏"),
    Floating("悬浮件"),
    Sheet("弹层"),
    Dialog("对话框"),
    ;

    /** 这个层是否消费顶部 inset。 */
    val eatsTop: Boolean get() = this == TopBar || this == Content || this == Dialog

    /** 这个层是否消费底部 inset。 */
    val eatsBottom: Boolean get() = this != Host && this != TopBar

    /** 这个层是否消费两侧 inset。 */
    val eatsSides: Boolean get() = this != Host
}
