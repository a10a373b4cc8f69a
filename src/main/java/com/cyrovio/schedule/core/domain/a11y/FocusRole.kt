package com.cyrovio.schedule.core.domain.a11y

/**
 * 焦点语义角色。
 */
enum class FocusRole {
    /** 跳过链接：快速跳到主内容 */
    SkipLink,

    /** 顶部工具栏 */
    Toolbar,

    /** 主要内容区 */
    PrimaryContent,

    /** 辅助内容区 */
    SecondaryContent,

    /** 模态弹层（Sheet、Dialog） */
    Modal,

    /** 底部导航（Tab Bar） */
    BottomBar,

    /** 列表 */
    List,

    /** 自定义：不适合上述任何一类 */
    Custom,
}
