package com.cyrovio.schedule.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.Backdrop

/**
 * 「设置」tab 顶部的「外观」与「底栏」两组：主题页（theme）与底栏页（dock）引导到这里。
 * 外观：主题模式（浅色 / 深色 / 跟随系统）、应用风格、主色（取自壁纸的莫奈取色，在「背景」页开关）；
 * 底栏：勾选底栏显示的页面，底栏随即跟着变。
 */
@Composable
fun SettingsQuickSections(vm: AppViewModel, backdrop: Backdrop) {
    AhutSectionTitle("外观")
    AhutCard(backdrop) {
        AhutText("主题模式", color = palTextHelper, size = 12)
        Spacer(Modifier.height(6.dp))
        val modes = listOf("light" to "浅色", "dark" to "深色", "system" to "跟随系统")
        AhutSegmented(modes.map { it.second }, modes.indexOfFirst { it.first == vm.themeMode }, { vm.applyThemeMode(modes[it].first) })
        Spacer(Modifier.height(12.dp))
        AhutText("应用风格", color = palTextHelper, size = 12)
        Spacer(Modifier.height(6.dp))
        val styles = listOf("glass" to "液态玻璃", "plain" to "纯色扁平")
        AhutSegmented(styles.map { it.second }, styles.indexOfFirst { it.first == vm.appStyle }, { vm.applyAppStyle(styles[it].first) })
        Spacer(Modifier.height(12.dp))
        AhutText("主色：" + if (vm.themePrimary != null) "取自壁纸（莫奈取色）" else "默认主色", color = palTextHelper, size = 12)
        Spacer(Modifier.height(6.dp))
        AhutButton("壁纸与莫奈取色", { vm.navigate("background") }, variant = AhutButtonVariant.Secondary, fullWidth = true)
    }
    AhutSectionTitle("同步")
    AhutCard(backdrop) {
        AhutText("多设备同步（经云备份的 WebDAV）、设备间传输码、冲突处理、数据迁移与同步历史", color = palTextHelper, size = 12)
        Spacer(Modifier.height(6.dp))
        AhutButton("同步中心", { vm.navigate("sync-center") }, variant = AhutButtonVariant.Secondary, fullWidth = true)
    }
    AhutSectionTitle("底栏")
    AhutCard(backdrop) {
        AhutText("底栏显示的页面（「设置」「更多」总在）", color = palTextHelper, size = 12)
        Spacer(Modifier.height(6.dp))
        // Nothing chosen means every tab shows, so the chips then all read as on.
        val shown = vm.dockTabs.ifEmpty { dockTabCatalogShown.map { it.route } }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            dockTabCatalogShown.forEach { tab ->
                val on = tab.route in shown
                ActionChip(text = tab.label, selected = on, onClick = {
                    val next = if (on) shown - tab.route else dockTabCatalogShown.map { it.route }.filter { it in shown || it == tab.route }
                    if (next.isNotEmpty()) vm.applyDockTabs(next)
                })
            }
        }
    }
}
