package com.cyrovio.schedule.compose

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.core.data.MessageStore
import com.cyrovio.schedule.core.network.AppApi
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

// Support routes: feedback, unbind request, announcements, inbox, update, donate, about pages,
// logs and the server address. Each screen is a scrolling glass page of cards.

@Composable
private fun SupportPage(title: String, content: @Composable (com.kyant.backdrop.Backdrop) -> Unit) {
    GlassScreen { backdrop ->
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
            AhutSectionTitle(title)
            content(backdrop)
        }
    }
}

@Composable
private fun PickedImagesRow(uris: MutableList<Uri>, label: String) {
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { picked ->
        uris.addAll(picked.take((4 - uris.size).coerceAtLeast(0)))
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        ActionChip(if (uris.isEmpty()) label else "已选 ${uris.size} 张", onClick = { picker.launch("image/*") })
        if (uris.isNotEmpty()) ActionChip("清空图片", onClick = { uris.clear() })
    }
}

@Composable
fun FeedbackScreen(vm: AppViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val content = remember { mutableStateOf("") }
    val contact = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val success = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val uris = remember { mutableStateListOf<Uri>() }
    LaunchedEffect(success.value) { backAfterFeedbackSuccess(vm, success) }
    SupportPage("意见反馈") { backdrop ->
        AhutCard(backdrop) {
            AhutTextField(content.value, { content.value = it }, "遇到的问题或建议", Modifier.fillMaxWidth(), label = "反馈内容", singleLine = false, minLines = 4)
            Spacer(Modifier.height(8.dp))
            AhutTextField(contact.value, { contact.value = it }, "QQ / 邮箱（选填）", Modifier.fillMaxWidth(), label = "联系方式")
            Spacer(Modifier.height(8.dp))
            PickedImagesRow(uris, "添加截图")
            Spacer(Modifier.height(12.dp))
            AhutButton(if (loading.value) "提交中…" else "提交反馈", {
                if (content.value.isBlank()) { error.value = "请填写反馈内容"; return@AhutButton }
                loading.value = true; error.value = ""
                scope.launch { sendFeedback(vm, uris, context, content, contact, loading, success, error) }
            }, enabled = !loading.value)
            if (success.value) AhutText("反馈已提交，感谢！回复会出现在「消息」里。", palGreen, 12, FontWeight.Bold)
            if (error.value.isNotEmpty()) AhutText(error.value, palDanger, 12, FontWeight.Bold)
        }
    }
}

@Composable
fun UnbindFeedbackScreen(vm: AppViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val target = remember { mutableStateOf(vm.core.prefs.user?.studentId.orEmpty()) }
    val content = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val success = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val uris = remember { mutableStateListOf<Uri>() }
    LaunchedEffect(success.value) { backAfterFeedbackSuccess(vm, success) }
    SupportPage("申请解绑") { backdrop ->
        AhutCard(backdrop) {
            if (vm.unbindBoundStudentId.isNotEmpty()) AhutText("本机当前绑定：${vm.unbindBoundStudentId}", palTextHelper, 12)
            AhutTextField(target.value, { target.value = it.trim() }, "要改绑到的学号", Modifier.fillMaxWidth(), label = "学号")
            Spacer(Modifier.height(8.dp))
            AhutTextField(content.value, { content.value = it }, "说明情况（换手机、学号填错等）", Modifier.fillMaxWidth(), label = "说明", singleLine = false, minLines = 3)
            Spacer(Modifier.height(8.dp))
            PickedImagesRow(uris, "添加证明截图")
            Spacer(Modifier.height(12.dp))
            AhutButton(if (loading.value) "提交中…" else "提交申请", {
                if (target.value.isBlank()) { error.value = "请填写学号"; return@AhutButton }
                loading.value = true; error.value = ""
                scope.launch { submitUnbindFeedback(vm, vm.unbindBoundStudentId, uris, context, target, content, loading, success, error) }
            }, enabled = !loading.value)
            if (success.value) AhutText("申请已提交，审核结果会出现在「消息」里。", palGreen, 12, FontWeight.Bold)
            if (error.value.isNotEmpty()) AhutText(error.value, palDanger, 12, FontWeight.Bold)
        }
    }
}

@Composable
fun AnnouncementsScreen(vm: AppViewModel) {
    val failed = remember { mutableStateOf(false) }
    LaunchedEffect(vm.apiBase) { failed.value = !vm.fetchAnnouncements(true) }
    SupportPage("公告") { backdrop ->
        when {
            failed.value && vm.announcements.isEmpty() -> ErrorCard("公告加载失败", "请检查网络或服务器地址", onRetry = { vm.refreshAnnouncements() })
            vm.announcements.isEmpty() -> EmptyHintCard("暂无公告")
            else -> vm.announcements.forEach { a: AppApi.Announcement ->
                AhutCard(backdrop) {
                    AhutText(a.title.ifBlank { "公告" }, palTextPrimary, 15, FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    AhutText(a.content, palTextBody, 13)
                    Spacer(Modifier.height(4.dp))
                    AhutText(a.updatedAt, palTextHelper, 11)
                }
            }
        }
    }
}

@Composable
fun MessagesScreen(vm: AppViewModel) {
    val store = vm.core.messageStore
    val revision by store.revision.collectAsState()
    val messages = remember(revision) { store.messages() }
    LaunchedEffect(vm.apiBase) { vm.fetchInbox(force = true) }
    val fmt = remember { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US) }
    SupportPage("消息") { backdrop ->
        Row(Modifier.padding(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ActionChip("全部已读", onClick = { store.markAllAsRead() })
            ActionChip("清空", onClick = { store.clearAll() })
        }
        if (messages.isEmpty()) EmptyHintCard("暂无消息", "公告、反馈回复与成绩变化都会出现在这里")
        messages.forEach { m: MessageStore.AppMessage ->
            AhutCard(backdrop, Modifier.clickable { store.markAsRead(m.id) }) {
                AhutText((if (m.read) "" else "● ") + m.title, if (m.read) palTextPrimary else palAccent, 14, FontWeight.Bold)
                AhutText(m.content, palTextBody, 12)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    AhutText(fmt.format(Date(m.time)), palTextHelper, 11)
                    AhutText("删除", palDanger, 11, modifier = Modifier.clickable { store.deleteMessage(m.id) })
                }
            }
        }
    }
}

@Composable
fun UpdateScreen(vm: AppViewModel) {
    val context = LocalContext.current
    val device = vm.core.deviceInfo
    LaunchedEffect(Unit) { vm.refreshVersion() }
    val v = vm.version
    val download = vm.apkDownload
    SupportPage("检查更新") { backdrop ->
        AhutCard(backdrop) {
            AhutText("当前版本 ${device.appVersionName}（${device.appVersionCode}）", palTextPrimary, 14, FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            when {
                v == null -> AhutText("正在检查或无法连接服务器…", palTextHelper, 12)
                v.versionCode <= device.appVersionCode -> AhutText("已是最新版本", palGreen, 13, FontWeight.Bold)
                else -> {
                    AhutText(v.title.ifEmpty { "发现新版本 ${v.versionName}" }, palAccent, 14, FontWeight.Bold)
                    AhutText("新版本 ${v.versionName}（${v.versionCode}）" + if (v.forceUpdate) " · 强制更新" else "", palTextHelper, 12)
                    if (v.message.isNotEmpty()) AhutText(v.message, palTextBody, 12)
                    Spacer(Modifier.height(10.dp))
                    AhutButton(
                        when {
                            download.running -> "下载中… ${download.downloaded / 1024} KB"
                            download.ready -> "安装更新"
                            else -> "下载更新"
                        },
                        {
                            if (download.ready) vm.installDownloadedApk(context) else vm.startApkDownload(context, v.updateUrl)
                        },
                        enabled = !download.running,
                    )
                    if (download.error.isNotEmpty()) AhutText(download.error, palDanger, 12)
                }
            }
            Spacer(Modifier.height(8.dp))
            AhutButton("重新检查", { vm.refreshVersion() }, variant = AhutButtonVariant.Secondary)
        }
    }
}

@Composable
fun DonateScreen(vm: AppViewModel) {
    val scope = rememberCoroutineScope()
    val store = vm.core.donateStore
    val records = remember { mutableStateOf(store.records()) }
    val channel = remember { mutableStateOf("wechat") }
    val amount = remember { mutableStateOf("") }
    val orderNo = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    val msg = remember { mutableStateOf("") }
    SupportPage("赞赏支持") { backdrop ->
        AhutCard(backdrop) {
            AhutText("觉得作者做得不错，赞赏一下吧", palTextPrimary, 14, FontWeight.Bold)
            AhutText("本赞赏没有任何作用，仅是支持作者。金额随意，心意最重要。", palTextHelper, 12)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ActionChip("微信", channel.value == "wechat", onClick = { channel.value = "wechat" })
                ActionChip("支付宝", channel.value == "alipay", onClick = { channel.value = "alipay" })
            }
        }
        AhutCard(backdrop) {
            AhutText("赞赏后登记一下（可选）", palTextPrimary, 14, FontWeight.Bold)
            AhutTextField(amount.value, { amount.value = it }, "金额（元）", Modifier.fillMaxWidth(), label = "金额")
            AhutTextField(orderNo.value, { orderNo.value = it }, "订单号后几位（选填）", Modifier.fillMaxWidth(), label = "订单号")
            AhutTextField(note.value, { note.value = it }, "想说的话（选填）", Modifier.fillMaxWidth(), label = "留言")
            Spacer(Modifier.height(10.dp))
            AhutButton("登记赞赏", {
                val value = amount.value.trim().toDoubleOrNull()
                if (value == null || value <= 0) { msg.value = "请输入正确的金额"; return@AhutButton }
                val rec = store.addRecord(channel.value, value, orderNo.value.trim(), note.value.trim())
                records.value = store.records()
                store.thanked = true
                msg.value = "感谢支持！"
                amount.value = ""; orderNo.value = ""; note.value = ""
                scope.launch { reportDonateRecord(vm, rec) }
            })
            if (msg.value.isNotEmpty()) AhutText(msg.value, palAccent, 12, FontWeight.Bold)
        }
        if (records.value.isNotEmpty()) {
            AhutSectionTitle("我的登记")
            AhutCard(backdrop) {
                records.value.forEach { r ->
                    AhutText("${if (r.channel == "alipay") "支付宝" else "微信"} ￥${r.amount} ${r.message}", palTextPrimary, 13)
                    AhutText(r.createdAt.take(16).replace('T', ' '), palTextHelper, 11)
                }
            }
        }
    }
}

@Composable
fun AboutScreen(vm: AppViewModel) {
    val device = vm.core.deviceInfo
    SupportPage("关于") { backdrop ->
        AhutCard(backdrop) {
            AhutText("青畈小站", palTextPrimary, 19, FontWeight.ExtraBold)
            AhutText("校园便利工具集合", palTextHelper, 13)
            Spacer(Modifier.height(6.dp))
            AhutText("版本 ${device.appVersionName}（${device.appVersionCode}）", palTextHelper, 12)
        }
        AhutCard(backdrop) {
            listOf("developer-info" to "开发者信息", "changelog" to "更新日志", "help" to "使用帮助", "update" to "检查更新",
                "share" to "分享应用", "donate" to "赞赏支持", "feedback" to "意见反馈").forEach { (route, label) ->
                AhutText(label, palAccent, 14, FontWeight.Medium, Modifier.fillMaxWidth().clickable { vm.navigate(route) }.padding(vertical = 8.dp))
            }
        }
    }
}

@Composable
fun DeveloperInfoScreen(vm: AppViewModel) {
    val device = vm.core.deviceInfo
    SupportPage("开发者信息") { backdrop ->
        AhutCard(backdrop) {
            AhutText("应用标识：${AppApi.APP_ID}", palTextPrimary, 13)
            AhutText("版本：${device.appVersionName}（${device.appVersionCode}）", palTextHelper, 12)
            AhutText("主后端：${vm.apiBase.ifEmpty { "未配置" }}", palTextHelper, 12)
            AhutText("学习通后端：${vm.xxtBase.ifEmpty { "未配置" }}", palTextHelper, 12)
            AhutText("设备标识：${device.deviceId}", palTextHelper, 12)
            Spacer(Modifier.height(8.dp))
            AhutText("问题与建议请通过「意见反馈」提交，开发者会在「消息」里回复。", palTextHelper, 12)
            AhutButton("意见反馈", { vm.navigate("feedback") }, variant = AhutButtonVariant.Secondary)
        }
    }
}

/** 本机版本的更新说明；服务器下发的新版本说明另外显示在最上面。 */
internal val ChangelogEntries = listOf(
    ChangelogEntry(
        "1.0", "当前版本",
        listOf("今日 / 本周课表、成绩与考试", "晚寝签到与代签、学通签到", "每日签到积分、邮箱绑定与邀请", "校内二手市场", "公告、消息、反馈与在线更新"),
    ),
)

@Composable
fun ChangelogScreen(vm: AppViewModel) {
    LaunchedEffect(Unit) { vm.refreshVersion() }
    SupportPage("更新日志") { backdrop ->
        vm.version?.takeIf { it.versionCode > vm.core.deviceInfo.appVersionCode }?.let { v ->
            AhutCard(backdrop) {
                AhutText("${v.versionName} · 新版本", palAccent, 15, FontWeight.Bold)
                AhutText(v.message.ifEmpty { v.title }, palTextBody, 12)
            }
        }
        ChangelogEntries.forEach { e ->
            AhutCard(backdrop) {
                AhutText("${e.version} · ${e.tag}", palTextPrimary, 15, FontWeight.Bold)
                e.items.forEach { AhutText("• $it", palTextBody, 12) }
            }
        }
    }
}

internal val HelpGroups = listOf(
    HelpGroup("课表", listOf(
        "导入课表" to "在「账号绑定」登录教务系统后自动同步；也可在「导入课表」用 ICS 或分享码导入。",
        "调整时间" to "「作息时间」「学期设置」里可以改节次时间、开学日期与周数。",
    )),
    HelpGroup("签到与积分", listOf(
        "晚寝签到" to "在「晚寝签到」用考勤密码登录后可立即签到、开启云端自动签到或帮同学代签。",
        "每日签到" to "「每日签到」每天可领一次积分，连续签到有额外奖励；绑定邮箱与邀请好友也能得积分。",
    )),
    HelpGroup("其他", listOf(
        "服务器地址" to "「服务器地址」可手动填写后端地址，检测有应答才会生效。",
        "反馈" to "「意见反馈」可附截图，回复会出现在「消息」里。",
    )),
)

@Composable
fun HelpScreen(vm: AppViewModel) {
    SupportPage("使用帮助") { backdrop ->
        HelpGroups.forEach { group ->
            AhutCard(backdrop) {
                AhutText(group.title, palTextPrimary, 14, FontWeight.ExtraBold)
                group.entries.forEach { (label, body) ->
                    AhutText(label, palAccent, 13, FontWeight.Bold, Modifier.padding(top = 8.dp))
                    AhutText(body, palTextHelper, 12)
                }
            }
        }
    }
}

@Composable
fun SignInLogsScreen(vm: AppViewModel) {
    val logs = remember(vm.dataRevision) { vm.repo.signLogs() }
    SupportPage("签到日志") { backdrop ->
        if (logs.isEmpty()) EmptyHintCard("暂无签到记录")
        else AhutCard(backdrop) {
            logs.forEach { l ->
                AhutText("${l.date} ${l.time} ${l.location}", palTextPrimary, 13)
                AhutText(if (l.success) "成功" else "失败：${l.message.orEmpty()}", if (l.success) palGreen else palDanger, 12)
                Spacer(Modifier.height(6.dp))
            }
        }
    }
}

@Composable
fun DataLogsScreen(vm: AppViewModel) {
    val store = vm.core.messageStore
    val revision by store.revision.collectAsState()
    val kinds = setOf(MessageStore.Type.SCHEDULE_UPDATE, MessageStore.Type.GRADE_UPDATE, MessageStore.Type.EXAM_UPDATE)
    val rows = remember(revision) { store.messages().filter { it.type in kinds } }
    val fmt = remember { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US) }
    SupportPage("数据日志") { backdrop ->
        AhutCard(backdrop) {
            AhutText("记录课表 / 成绩 / 考试自动同步的详细日志，用于排查数据获取问题。", palTextHelper, 11)
            AhutText(vm.jwSyncMessage.ifEmpty { "尚未同步" }, palTextPrimary, 13)
        }
        if (rows.isEmpty()) EmptyHintCard("暂无同步记录")
        rows.forEach { m ->
            AhutCard(backdrop) {
                AhutText(m.title, palTextPrimary, 13, FontWeight.Bold)
                AhutText(m.content, palTextBody, 12)
                AhutText(fmt.format(Date(m.time)), palTextHelper, 11)
            }
        }
    }
}

@Composable
fun ServerEndpointsScreen(vm: AppViewModel) {
    val scope = rememberCoroutineScope()
    val api = remember { mutableStateOf(vm.apiBase) }
    val xxt = remember { mutableStateOf(vm.xxtBase) }
    val hint = remember { mutableStateOf("") }
    val probing = remember { mutableStateOf(false) }
    SupportPage("服务器地址") { backdrop ->
        AhutCard(backdrop) {
            AhutText("当前：${vm.apiBase.ifEmpty { "未配置" }}（${vm.via.ifEmpty { "-" }}）", palTextHelper, 12)
            AhutTextField(api.value, { api.value = it }, "http://…", Modifier.fillMaxWidth(), label = "主后端地址")
            AhutTextField(xxt.value, { xxt.value = it }, "留空则沿用当前地址", Modifier.fillMaxWidth(), label = "学习通后端地址")
            Spacer(Modifier.height(10.dp))
            AhutButton(if (probing.value) "检测中…" else "检测并应用", {
                if (api.value.isBlank()) { hint.value = "请填写主后端地址"; return@AhutButton }
                probing.value = true; hint.value = ""
                scope.launch { probeServerEndpoints(vm, api.value.trim(), xxt.value.trim(), api, xxt, hint, probing) }
            }, enabled = !probing.value)
            if (hint.value.isNotEmpty()) AhutText(hint.value, palAccent, 12, FontWeight.Bold)
        }
    }
}
