package com.cyrovio.schedule.compose.uikit2

import com.cyrovio.schedule.compose.uikit.DsShadowLevel

/**
 * 统一 z 轴档位。
 *
 * **档位**
 * - [Base]      背景层
 * - [Content]   默认内容
 * - [Raised]    上浮卡片
 * - [Overlay]   浮动层
 * - [Modal]     模态层
 * - [Toast]     通知层
 *
 * **用法**
 * - 阴影语义通过 [DsZLevel.shadowLevel] 走 [DsShadowLevel] 统一阶梯
 */
enum class DsZLevel {
    Base,
    Content,
    Raised,
    Overlay,
    Modal,
    Toast;

    /**
     * 阴影强度档位 — 与 z 档位同阶。
     */
    fun shadowLevel(): DsShadowLevel = when (this) {
        // Levels share shadows in pairs, so the shadow alone cannot tell Raised from Overlay, or
        // Modal from Toast.
        Base -> DsShadowLevel.None
        Content -> DsShadowLevel.None
        Raised -> DsShadowLevel.Float
        Overlay -> DsShadowLevel.Float
        Modal -> DsShadowLevel.Sheet
        Toast -> DsShadowLevel.Sheet
    }

    /**
     * 判断该档位是否拦截指针事件。
     */
    fun blocksPointer(): Boolean = this == Modal || this == Toast
}
