/*
 * Renders a scrolling Compose screen that edits the WebDAV connection held by vm.core.backup, runs
 * remote backup work off the main thread and reports each outcome in a message card. Typed field
 * values live only in remembered local state until persist writes them, and every network button
 * calls persist before starting its work. Network work goes through run, which sets busy, runs a
 * suspend block on Dispatchers.IO and turns the returned string, or a caught exception, into the
 * message. Restoring takes two steps: the preview action fills restorePreview, and only the
 * confirm button writes that preview's JSON to the device.
 */
package com.cyrovio.schedule.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.core.network.ApiException
import com.cyrovio.schedule.core.network.WebDavClient
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** WebDAV 备份/恢复：连接配置、上传、恢复预览、自动备份及远端列表（Compose）。 */
@Composable
fun WebDavBackupScreen(vm: AppViewModel) {
    val backup = vm.core.backup
    val scope = rememberCoroutineScope()
    // Each connection field is seeded once from the stored values when the screen first composes;
    // remember keeps the typed text across recompositions, and backup is not read again
    // afterwards.
    val address = remember { mutableStateOf(backup.webDavAddress) }
    val username = remember { mutableStateOf(backup.webDavUsername) }
    val password = remember { mutableStateOf(backup.webDavPassword) }
    val directory = remember { mutableStateOf(backup.webDavDirectory) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    // This state object is handed to the list and delete helpers, which fill or change it; the
    // remote list card shows only while it is non-empty.
    val remoteEntries = remember { mutableStateOf<List<WebDavClient.Entry>>(emptyList()) }
    val autoEnabled = remember { mutableStateOf(vm.core.prefs.webdavAutoEnabled) }
    // The interval is held as text so the field can contain anything while typing; it is parsed
    // only when the save interval button is pressed.
    val intervalText = remember { mutableStateOf(vm.core.prefs.webdavAutoIntervalHours.toString()) }
    // A non-null value makes the restore preview card appear, and confirming or cancelling sets it
    // back to null.
    val restorePreview = remember { mutableStateOf<RestorePreviewView?>(null) }

    // Called before every network action, so the helpers work from the values currently on screen
    // rather than older saved ones.
    fun persist() = backup.saveConnection(address.value, username.value, password.value, directory.value)

    // Setting busy disables the network buttons until the block finishes, and clearing message
    // removes the previous result card.
    fun run(block: suspend () -> String) {
        busy.value = true
        message.value = ""
        scope.launch {
            val result = try {
                // Once withContext returns, execution is back on the scope's own dispatcher, so
                // the later state writes do not run on the IO pool.
                withContext(Dispatchers.IO) { block() }
            } catch (e: ApiException) {
                "失败：${e.message}"
            } catch (e: Exception) {
                "失败：${e.message}"
            }
            // Both catch branches use the 失败 prefix, which the message card checks to choose the
            // danger color.
            message.value = result
            busy.value = false
        }
    }

    GlassScreen { backdrop ->
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp),
        ) {
            AhutSectionTitle("WebDAV 连接")
            AhutCard(backdrop) {
                AhutTextField(
                    address.value,
                    { address.value = it },
                    label = "服务器地址",
                    placeholder = "含目录，如 https://dav.example.com/disk/",
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                AhutTextField(directory.value, { directory.value = it }, label = "备份子目录", placeholder = "默认 ahut-schedule", modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))
                AhutTextField(username.value, { username.value = it }, label = "用户名", placeholder = "", modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))
                AhutTextField(password.value, { password.value = it }, label = "密码", placeholder = "", modifier = Modifier.fillMaxWidth(), secret = true)
                Spacer(Modifier.height(10.dp))
                AhutText(
                    "WebDAV 账号密码只保存在本机（明文存 SharedPreferences），不写进备份文件；" +
                        "点「上传备份」会把备份传到上面填的目录。",
                    color = palTextHelper,
                    size = 11,
                )
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    AhutButton(
                        "测试连接",
                        {
                            persist()
                            run { testWebDavConnection(vm) }
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !busy.value,
                    )
                    // Saving only persists the fields and sets the message without calling run, so
                    // this button is not disabled while busy.
                    AhutButton("保存配置", { persist(); message.value = "配置已保存" }, modifier = Modifier.weight(1f))
                }
            }

            AhutSectionTitle("备份 / 恢复")
            AhutCard(backdrop) {
                AhutText(
                    "备份内容：课程、作息、学期、自定义日程、多课表、背景与莫奈配色；账号口令、他人代签名单、后端地址一律不进备份。",
                    color = palTextHelper,
                    size = 11,
                )
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    AhutButton(
                        "上传备份",
                        {
                            persist()
                            run { uploadWebDavBackup(vm) }
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !busy.value,
                    )
                    AhutButton(
                        "恢复前预览",
                        {
                            persist()
                            run { previewWebDavBackup(vm, restorePreview) }
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !busy.value,
                    )
                    AhutButton(
                        "刷新远端列表",
                        {
                            persist()
                            run { listWebDavBackups(vm, remoteEntries) }
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !busy.value,
                    )
                }
            }

            AhutSectionTitle("自动备份")
            AhutCard(backdrop) {
                AhutText(
                    "开启后按设定间隔在后台自动上传一份快照（需先保存连接配置，且仅在有网时执行）。",
                    color = palTextHelper,
                    size = 11,
                )
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AhutButton(
                        if (autoEnabled.value) "自动备份：已开启" else "自动备份：已关闭",
                        {
                            // The new flag is written to prefs before applyWebdavAutoSchedule is
                            // called, so the schedule is applied after the stored setting has
                            // changed.
                            autoEnabled.value = !autoEnabled.value
                            vm.core.prefs.webdavAutoEnabled = autoEnabled.value
                            vm.applyWebdavAutoSchedule()
                            message.value = if (autoEnabled.value) "已开启自动备份" else "已关闭自动备份"
                        },
                        modifier = Modifier.weight(1f),
                    )
                }
                Spacer(Modifier.height(8.dp))
                AhutTextField(intervalText.value, { intervalText.value = it }, label = "间隔小时数", placeholder = "6-168", modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    AhutButton(
                        "保存间隔",
                        {
                            // toIntOrNull returns null for blank text, letters or values beyond
                            // Int range, so "12" becomes 12, while "abc" only produces the error
                            // message.
                            val hours = intervalText.value.toIntOrNull()
                            if (hours == null) {
                                message.value = "间隔需为数字"
                            } else {
                                vm.core.prefs.webdavAutoIntervalHours = hours
                                // The text is reloaded from prefs after saving, so the field and
                                // the message show whatever value the prefs setter actually
                                // stored.
                                intervalText.value = vm.core.prefs.webdavAutoIntervalHours.toString()
                                vm.applyWebdavAutoSchedule()
                                message.value = "间隔已设为 ${vm.core.prefs.webdavAutoIntervalHours} 小时"
                            }
                        },
                        modifier = Modifier.weight(1f),
                    )
                    AhutButton(
                        "立即应用",
                        {
                            // This re-applies the current stored settings without saving the
                            // interval field first, so unsaved typed text has no effect here.
                            vm.applyWebdavAutoSchedule()
                            message.value = "已按当前设置应用调度"
                        },
                        modifier = Modifier.weight(1f),
                    )
                }
                Spacer(Modifier.height(8.dp))
                // lastRunText is read again on each recomposition of this card, so the shown time
                // only updates when something else triggers a recomposition.
                AhutText(
                    "上次自动备份：${WebdavBackupScheduler.lastRunText(vm.core.prefs)}",
                    color = palTextHelper,
                    size = 11,
                )
            }

            // The preview card is drawn only when a preview exists, and none of its content is
            // written locally until 确认恢复 is pressed.
            restorePreview.value?.let { preview ->
                AhutSectionTitle("恢复预览（确认前不写入本机）")
                AhutCard(backdrop) {
                    AhutText("备份时间：${formatStamp(preview.createdAt)}", color = palTextPrimary, size = 12)
                    // When rejectedKeys is 0 the sentence omits the note about sensitive keys; for
                    // example, 10 total keys with 2 rejected produces the longer variant.
                    AhutText(
                        if (preview.rejectedKeys > 0) {
                            "共 ${preview.totalKeys} 项，将覆盖本机以下内容（另有 ${preview.rejectedKeys} 项敏感键不予恢复）："
                        } else {
                            "共 ${preview.totalKeys} 项，将覆盖本机以下内容："
                        },
                        color = palTextHelper,
                        size = 11,
                    )
                    Spacer(Modifier.height(6.dp))
                    for ((name, count) in preview.categories) {
                        AhutText("· $name（$count）", color = palTextPrimary, size = 12)
                    }
                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        AhutButton(
                            "确认恢复",
                            {
                                // The restore runs synchronously on the calling thread rather than
                                // through run, so it neither sets busy nor passes through the
                                // exception handling there.
                                val result = vm.core.backup.restoreJson(preview.json)
                                // After the write, the vm bump calls run and a Monet refresh is
                                // launched in this screen's scope, so the screen does not wait for
                                // the refresh to finish.
                                vm.bumpData()
                                vm.bumpBackground()
                                scope.launch { vm.refreshMonetAfterWallpaperChange() }
                                restorePreview.value = null
                                // The message counts keys from the restore result itself, which
                                // may differ from the counts shown in the preview.
                                message.value = if (result.rejectedKeys.isEmpty()) {
                                    "已从远端恢复（写入 ${result.restoredKeys} 项）"
                                } else {
                                    "已从远端恢复（写入 ${result.restoredKeys} 项），拒绝 ${result.rejectedKeys.size} 项敏感键"
                                }
                            },
                            modifier = Modifier.weight(1f),
                            enabled = !busy.value,
                        )
                        AhutButton(
                            "取消",
                            {
                                restorePreview.value = null
                                message.value = "已取消恢复"
                            },
                            variant = AhutButtonVariant.Secondary,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }

            if (remoteEntries.value.isNotEmpty()) {
                AhutCard(backdrop) {
                    for (entry in remoteEntries.value) {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            AhutText(entry.name, color = palTextPrimary, size = 12, modifier = Modifier.weight(1f))
                            // Entries whose size is null show an empty label instead of a byte
                            // count.
                            AhutText(entry.size?.let { "$it B" } ?: "", color = palTextHelper, size = 10)
                            Spacer(Modifier.width(8.dp))
                            // The chip has no enabled flag, so busy is checked inside the click
                            // handler, which makes taps during other work do nothing.
                            ActionChip(text = "删除", onClick = { if (!busy.value) run { deleteWebDavBackup(vm, entry.name, remoteEntries) } })
                        }
                    }
                }
            }

            // The color depends only on the text prefix; for example, "失败：timeout" is shown in
            // palDanger and "配置已保存" in palGreen.
            if (message.value.isNotEmpty()) {
                AhutCard(backdrop) {
                    AhutText(
                        message.value,
                        color = if (message.value.startsWith("失败")) palDanger else palGreen,
                        size = 12,
                        weight = FontWeight.Bold,
                    )
                }
            }

            // The working card shows from the moment run sets busy until the block's result is
            // written.
            if (busy.value) {
                AhutCard(backdrop) { AhutText("处理中…", color = palTextHelper, size = 12) }
            }
        }
    }
}

/**
 * A non-positive timestamp shows as 未知; any other value is treated as epoch milliseconds and
 * formatted in the device's default locale and time zone.
 */
private fun formatStamp(at: Long): String {
    if (at <= 0L) return "未知"
    return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(at))
}
