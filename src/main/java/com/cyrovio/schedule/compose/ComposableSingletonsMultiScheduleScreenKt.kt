package com.cyrovio.schedule.compose

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** 多课表页面中复用的 composable lambda。 */
object `ComposableSingletons$MultiScheduleScreenKt` {
    /** 尚未选中课表时的提示。 */
    internal val `lambda$_1898262209`: @Composable ColumnScope.() -> Unit = @Composable {
                    AhutText("请选择左侧的一张课表。", palTextHelper, sizeSp = 12)
                }
}
