package com.cyrovio.schedule.core.domain.a11y

/**
 * 命中区计算。
 *
 * 规则：可点击对象的**实际命中区**≥[minTargetDp]，不得只命中文字本身。
 *
 * 触控层补偿模型：
 *  - 视觉区（[visualWidthDp]×[visualHeightDp]）由具体组件给出
 *  - 补偿区（四边 padding）在视觉区外扩展
 *  - 命中区 = 视觉区 + 四边补偿 ≥ [minTargetDp]
 *
 * 本类是**纯计算接口**，不依赖 androidx.compose.ui.Modifier。
 */
data class HitArea(
    val visualWidthDp: Float,
    val visualHeightDp: Float,
    val paddingStartDp: Float,
    val paddingTopDp: Float,
    val paddingEndDp: Float,
    val paddingBottomDp: Float,
    val minTargetDp: Float,
) {
    /** 包含 padding 后的总命中宽度。 */
    val totalWidthDp: Float get() = visualWidthDp + paddingStartDp + paddingEndDp

    /** 包含 padding 后的总命中高度。 */
    val totalHeightDp: Float get() = visualHeightDp + paddingTopDp + paddingBottomDp

    /** 是否开启了补偿（任一边 padding > 0）。 */
    val isExpanded: Boolean
        get() = paddingStartDp > 0f || paddingTopDp > 0f || paddingEndDp > 0f || paddingBottomDp > 0f

    /** 是否达标（命中区 ≥ min 在宽/高两个方向同时成立）。 */
    val meetsMinimum: Boolean
        get() = totalWidthDp >= minTargetDp && totalHeightDp >= minTargetDp
}
