/*
 * Fixed ColumnScope content for an AhutCard that explains how the live-activity feature behaves on
 * different systems.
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
internal object ComposableSingletonsLiveActivityScreenKt {
    /**
     * The text says the feature follows the Android 16 Live Updates approach, using promoted
     * ongoing notifications and no Chronometer, and that systems which block promotion fall back
     * to a live card in the notification shade.
     */
    internal val systemAdaptationCard: @Composable ColumnScope.() -> Unit = {
        AhutText("系统适配说明", PalTextHelper, 12, FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        AhutText("本功能采用 Android 16 官方 Live Updates 灵动岛协议（ForegroundService specialUse + POST_PROMOTED_NOTIFICATIONS + setRequestPromotedOngoing + setShortCriticalText，且禁用会顶掉胶囊的 Chronometer）：\n· Android 16 原生 / OPPO ColorOS 流体云等遵循官方协议的系统：开启「实时更新权限」后可直接在顶部状态栏显示灵动岛胶囊；\n· 小米澎湃超级岛 / vivo 原子岛对第三方应用实行开放平台白名单审核，若系统拦截提升则会回退为通知栏实时卡片。", PalTextHelper, 11)
    }
}
