package com.cyrovio.schedule.core.domain.poster

/**
 * 水印渲染计划，只含基元。
 *
 * 渲染端按 [placement] 分发绘制，文本、倾斜角度、落点等都来自此计划。
 *
 * @property visible false 表示不绘制水印。
 * @property text 水印文本。
 * @property placement 渲染行为，详见 [PosterWatermarkPlacement]。
 * @property opacity 文本不透明度。
 * @property textSizePx 参考字号（px）。
 * @property rotationDeg 倾斜角度（度）。
 * @property bounds 绘制边界。
 * @property color 文本色 ARGB。
 * @property author 作者名，默认为空。
 * @property timestamp 时间戳字符串，默认为空。
 */
data class PosterWatermarkPlan(
    val visible: Boolean,
    val text: String,
    val placement: PosterWatermarkPlacement,
    val opacity: Float,
    val textSizePx: Float,
    val rotationDeg: Float,
    val bounds: PosterBox,
    val color: Int,
    val author: String = "",
    val timestamp: String = "",
) {
    /** 没有可绘制水印时为 true（不可见或文本为空白）。 */
    val isEmpty: Boolean get() = !visible || text.isBlank()

    /** 渲染端最终绘制文本：经 [PosterTextMetrics.sanitize] 消毒后的 [text]。 */
    fun displayText(): String = PosterTextMetrics.sanitize(text)
}
