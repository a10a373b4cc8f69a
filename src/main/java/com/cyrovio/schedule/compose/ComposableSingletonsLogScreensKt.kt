/*
 * One fixed ColumnScope lambda for an AhutCard, saying the log records automatic schedule, grade
 * and exam sync details for troubleshooting.
 */
package com.cyrovio.schedule.compose

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** AhutCard 中的静态卡片内容。 */
internal object ComposableSingletonsLogScreensKt {
    internal val logCard196: @Composable ColumnScope.() -> Unit = {
        AhutText("记录课表 / 成绩 / 考试自动同步的详细日志，用于排查数据获取问题。", PalTextHelper, 11)
    }
}
