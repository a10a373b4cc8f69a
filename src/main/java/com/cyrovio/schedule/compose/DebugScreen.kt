/*
 * Renders a diagnostics page that reads device, version and server details from the view model and
 * lays them out as scrolling glass cards. A local string state, showcase, chooses what is drawn: a
 * recognised key replaces the whole page with a full-screen preview, and back clears it. A second
 * string state, message, is shared by the cache card and the log-export action as a status line,
 * and it is drawn under the cards whenever it is non-empty.
 */
package com.cyrovio.schedule.compose

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.adaptive.AdaptiveDemoScreen
import com.cyrovio.schedule.compose.nav.AhutOverlayTopBar
import com.cyrovio.schedule.compose.nav.AppRoute
import com.cyrovio.schedule.compose.nav.RouteCatalog
import com.cyrovio.schedule.compose.uikit2.DsPreviewScreen

// Builds the build-info, server-info, cache and log-export cards from the view model.
@Composable
fun DebugScreen(vm: AppViewModel) {
    // The same context feeds the cache size reading, the cache card and the system share sheet.
    val context = LocalContext.current
    val deviceInfo = vm.core.deviceInfo
    // remember runs cacheSizeText only when this composable first enters composition, so later
    // changes reach the screen only through writes to this state, such as those CacheContent can
    // make.
    val currentCacheSize = remember { mutableStateOf(cacheSizeText(context)) }
    // An empty string means there is no status to show, because the status text below is drawn
    // only when its length is above zero.
    val message = remember { mutableStateOf("") }
    // The design-system preview and the adaptive layout demo open over this page; back returns here.
    val showcase = remember { mutableStateOf("") }
    // The handler is enabled only while a preview is open, so on the main page back is left to the
    // other handlers.
    BackHandler(showcase.value.isNotEmpty()) { showcase.value = "" }
    // Returning early skips composing the page below. An empty value, or any key other than the
    // two listed, falls through to the normal page.
    when (showcase.value) {
        "ds" -> return DsPreviewScreen(onBack = { showcase.value = "" })
        "adaptive" -> return AdaptiveDemoScreen(onBack = { showcase.value = "" })
    }
    Column(Modifier.fillMaxSize()) {
        // The top bar is only composed while showcase is empty, so its back goes to the view
        // model's navigation and does not reset the preview state.
        AhutOverlayTopBar(title = RouteCatalog.titleOf(AppRoute.Debug), onBack = { vm.back() })
        // GlassScreen hands a backdrop to this block, and every card is given that backdrop.
        GlassScreen { backdrop ->
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = 24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                AhutSectionTitle(
                    title = "构建信息"
                )
                AhutCard(backdrop = backdrop, content = {
                    AhutText(
                        text = "版本：" + deviceInfo.appVersionName + "（" + deviceInfo.appVersionCode + "）",
                        color = palTextPrimary,
                        size = 13,
                        weight = FontWeight.Medium
                    )
                    AhutText(
                        text = "设备：" + deviceInfo.manufacturer + " " + deviceInfo.model + " · Android " + deviceInfo.osVersion,
                        color = palTextHelper,
                        size = 12
                    )
                    AhutText(
                        text = "设备标识：" + deviceInfo.deviceId,
                        color = palTextHelper,
                        size = 12
                    )
                })
                AhutSectionTitle(
                    title = "服务器信息"
                )
                // Blank base addresses show a placeholder instead of empty text. A null heartbeat
                // means none has been sent yet. Otherwise a successful heartbeat shows its server
                // base and a failed one shows its message.
                AhutCard(backdrop = backdrop, content = {
                    AhutText(
                        text = "主后端：" + vm.apiBase.ifEmpty { "未配置" },
                        color = palTextPrimary,
                        size = 12
                    )
                    AhutText(
                        text = "学习通后端：" + vm.xxtBase.ifEmpty { "未配置" },
                        color = palTextPrimary,
                        size = 12
                    )
                    AhutText(
                        text = "寻址来源：" + vm.via.ifEmpty { "-" },
                        color = palTextHelper,
                        size = 12
                    )
                    val heartbeat = vm.heartbeat
                    AhutText(
                        text = "心跳：" + (
                                if (heartbeat == null) "未发送"
                                else (if (heartbeat.success) "已连接（" + heartbeat.serverBase + "）" else "未连上：" + heartbeat.message)),
                        color = palTextHelper,
                        size = 12
                    )
                })
                AhutSectionTitle(
                    title = "界面预览"
                )
                // These keys must match the strings in the when block above; a key it doesn't list
                // leaves the main page in place.
                AhutCard(backdrop = backdrop, content = {
                    AhutButton(text = "设计系统预览", onClick = { showcase.value = "ds" })
                    Spacer(Modifier.height(8.dp))
                    AhutButton(text = "自适应布局演示", onClick = { showcase.value = "adaptive" })
                })
                AhutSectionTitle(
                    title = "缓存管理"
                )
                // CacheContent receives both states, so it can refresh the shown size and post a
                // status line.
                AhutCard(backdrop = backdrop, content = {
                    CacheContent(
                        context = context,
                        size = currentCacheSize,
                        status = message
                    )
                })
                AhutSectionTitle(
                    title = "日志导出"
                )
                AhutCard(backdrop = backdrop, content = {
                    AhutText(
                        text = "导出当前构建、服务器与最近签到日志为文本，通过系统分享。",
                        color = palTextHelper,
                        size = 11
                    )
                    Spacer(Modifier.height(10.dp))
                    val onExport = remember(vm, context) {
                        {
                            // The lambda is remembered per vm and context, but the log is built at
                            // click time, so it reflects the view model's values when the button
                            // is pressed.
                            val logText = buildDebugLog(vm)
                            shareText(context, "导出日志", logText)
                            // This write overwrites any earlier cache status, so the line below
                            // shows whichever action wrote last.
                            setDebugText(message, "已调起系统分享")
                        }
                    }
                    AhutButton(
                        text = "导出日志文本",
                        onClick = onExport
                    )
                })
                var text2 = readDebugMessage(message)
                if (text2.length > 0) {
                    AhutText(
                        text = text2,
                        color = palAccent,
                        size = 12,
                        weight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
                    )
                }
            }
        }
    }
}

private fun readDebugText(state: MutableState<String>): String {
    return state.value
}

/**
 * Reading value during composition subscribes the caller, so a later write through setDebugText
 * recomposes the status line.
 */
private fun readDebugMessage(state: MutableState<String>): String {
    return state.value
}

private fun setDebugText(state: MutableState<String>, value: String) {
    // Assigning the state's value schedules recomposition of every composable that read it.
    state.value = value
}
