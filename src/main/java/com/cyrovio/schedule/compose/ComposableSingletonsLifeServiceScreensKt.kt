/*
 * Fixed ColumnScope content for an AhutCard, stating that the washing-machine feature is still in
 * development.
 */
package com.cyrovio.schedule.compose

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** AhutCard 中的静态卡片内容。 */
internal object ComposableSingletonsLifeServiceScreensKt {
    /**
     * Shows a bold primary-coloured title, an 8.dp gap, then helper-coloured text explaining that
     * queries stay closed until login and device access are stable.
     */
    internal val lifeServiceCard880: @Composable ColumnScope.() -> Unit = {
        AhutText("洗衣机功能开发中", PalTextPrimary, 16, FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        AhutText("当前版本暂不开放给普通用户使用。因为企鹅洗衣的登录态和设备接口还没有稳定接通，直接上线会出现查不到数据的问题。后续等登录链路确认稳定后，再恢复空闲设备和工作中设备查询。", PalTextHelper, 12)
    }
}
