package com.cyrovio.schedule.compose.uikit

import androidx.compose.ui.unit.dp

/** 全局一致的弹窗几何尺寸。 */
object DsDialogMetric {
    /** 弹窗目标宽度。 */
    val Width = 300.dp

    /** 弹窗圆角。 */
    val Corner = 28.dp

    /** 底栏按钮高度。 */
    val ActionHeight = 46.dp

    /** 底栏按钮间距。 */
    val ActionSpacing = 10.dp

    /** 内容内边距。 */
    val ContentPadding = 24.dp

    /** 标题 → 消息间距。 */
    val TitleMessageSpacing = 8.dp

    /** 消息 → 底栏按钮间距。 */
    val MessageActionSpacing = 18.dp

    /** 消息区最大高度。 */
    val MessageMaxHeight = 240.dp

    /** 字段行高。 */
    val FieldHeight = 42.dp

}
