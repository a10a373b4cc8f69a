package com.cyrovio.schedule.compose.uikit

import androidx.compose.ui.unit.dp

/** 全局一致的弹窗几何尺寸。 */
object DsDialogMetric {
    /** 弹窗目标宽度。 */
    val width = 300.dp

    /** 弹窗圆角。 */
    val corner = 28.dp

    /** 底栏按钮高度。 */
    val actionHeight = 46.dp

    /** 底栏按钮间距。 */
    val actionSpacing = 10.dp

    /** 内容内边距。 */
    val contentPadding = 24.dp

    /** 标题 → 消息间距。 */
    val titleMessageSpacing = 8.dp

    /** 消息 → 底栏按钮间距。 */
    val messageActionSpacing = 18.dp

    /** 消息区最大高度。 */
    val messageMaxHeight = 240.dp

    /** 字段行高。 */
    val fieldHeight = 42.dp

}
