package com.cyrovio.schedule.compose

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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.core.data.ScheduleRepository
import com.cyrovio.schedule.core.network.AppApi
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The dorm-sign tab: log in with the attendance password, sign now, cloud auto-sign settings,
 * signing for others within the plan quota, and logout.
 */
@Composable
fun DormSignScreen(vm: AppViewModel) {
    val api = vm.core.appApi
    val prefs = vm.core.prefs
    val scope = rememberCoroutineScope()
    val studentId = remember { mutableStateOf(prefs.user?.studentId.orEmpty()) }
    val kqPwd = remember { mutableStateOf(prefs.user?.kqPassword.orEmpty()) }
    val loggedIn = remember { mutableStateOf(prefs.dormSignSessionToken != null) }
    val profile = remember { mutableStateOf<JSONObject?>(null) }
    val meta = remember { mutableStateOf<AppApi.DormSignMeta?>(null) }
    val quota = remember { mutableStateOf<JSONObject?>(null) }
    val msg = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val autoSignEnabled = remember { mutableStateOf(false) }
    val autoSignTime = remember { mutableStateOf("21:40") }
    val autoSignOffset = remember { mutableStateOf("5") }
    val emailNotify = remember { mutableStateOf(false) }
    val cloudEmail = remember { mutableStateOf("") }
    val dirty = List(4) { remember { mutableStateOf(false) } }
    val cloudSyncMsg = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    val autoSignMsg = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    val autoSignSaving = remember { mutableStateOf(false) }
    val proxyIds = remember { mutableStateOf("") }
    val proxyResult = remember { mutableStateOf("") }

    fun reload() {
        scope.launch {
            val sid = studentId.value.trim()
            val r = if (loggedIn.value) api.dormSignProfile() else null
            val cloud = if (r == null && sid.isNotEmpty()) api.dormSignCloudState(sid) else null
            meta.value = r?.meta ?: api.dormSignMeta()
            val p = r?.profile
            profile.value = p
            val cfg = cloud?.config
            autoSignEnabled.value = p?.optBoolean("autoSignEnabled") ?: cfg?.autoSignEnabled ?: false
            emailNotify.value = p?.optBoolean("emailNotifyEnabled") ?: cfg?.emailNotifyEnabled ?: false
            cloudEmail.value = p?.optString("email") ?: cfg?.email.orEmpty()
            (p?.optString("autoSignStartTime")?.take(5)?.ifEmpty { null } ?: cfg?.autoSignStartTime)?.let { autoSignTime.value = it }
            quota.value = if (sid.isNotEmpty()) api.getProxyQuota(sid) else null
        }
    }
    LaunchedEffect(Unit) { reload() }

    GlassScreen { backdrop ->
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
            AhutSectionTitle("晚寝签到")
            val m = meta.value
            AhutText("签到时段 ${m?.signWindowStart ?: "21:30"} - ${m?.signWindowEnd ?: "23:30"}", palTextHelper, 12,
                modifier = Modifier.padding(horizontal = 20.dp))
            if (!loggedIn.value) {
                AhutCard(backdrop) {
                    AhutText("登录考勤账号", palTextPrimary, 15, FontWeight.Bold)
                    AhutTextField(studentId.value, { studentId.value = it.trim() }, "学号", Modifier.fillMaxWidth(), label = "学号")
                    AhutTextField(kqPwd.value, { kqPwd.value = it }, "考勤密码", Modifier.fillMaxWidth(), label = "考勤密码", secure = true)
                    Spacer(Modifier.height(8.dp))
                    AhutButton(if (busy.value) "登录中…" else "登录", {
                        if (studentId.value.isBlank() || kqPwd.value.isBlank()) { msg.value = "请填写学号和考勤密码"; return@AhutButton }
                        busy.value = true
                        scope.launch {
                            val r = api.dormSignLogin(studentId.value, kqPwd.value)
                            msg.value = r.message
                            loggedIn.value = r.success
                            busy.value = false
                            if (r.success) reload()
                        }
                    }, enabled = !busy.value)
                    if (m?.defaultPasswordEnabled == true) AhutButton("使用默认密码（${m.defaultPasswordLabel}）", {
                        busy.value = true
                        scope.launch {
                            val r = api.dormSignLogin(studentId.value, "", useDefaultPassword = true)
                            msg.value = r.message; loggedIn.value = r.success; busy.value = false
                            if (r.success) reload()
                        }
                    }, variant = AhutButtonVariant.Secondary, enabled = !busy.value)
                }
            } else {
                val p = profile.value
                AhutCard(backdrop) {
                    AhutText("${p?.optString("name").orEmpty()} ${p?.optString("studentId").orEmpty()}", palTextPrimary, 15, FontWeight.Bold)
                    AhutText("上次签到：${p?.optString("lastSignMessage").orEmpty().ifEmpty { "—" }} ${p?.optString("lastSignSuccessAt").orEmpty()}", palTextHelper, 12)
                    AhutText("通知邮箱：${p?.optString("email").orEmpty().ifEmpty { "未绑定" }}", palTextHelper, 12)
                    Spacer(Modifier.height(8.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        AhutButton(if (busy.value) "签到中…" else "立即签到", {
                            busy.value = true
                            scope.launch {
                                val r = api.dormSignSignNow()
                                msg.value = r.signMessage.ifEmpty { if (r.signSuccess) "签到成功" else "签到失败" }
                                val now = LocalDateTime.now()
                                vm.repo.addSignLog(ScheduleRepository.SignLog(now.toLocalDate().toString(), now.format(DateTimeFormatter.ofPattern("HH:mm:ss")),
                                    r.result?.optString("location").orEmpty(), r.signSuccess, msg.value))
                                busy.value = false
                                reload()
                            }
                        }, Modifier.weight(1f), enabled = !busy.value, small = true)
                        AhutButton("邮箱提醒", { vm.navigate("dorm-sign-email") }, Modifier.weight(1f), AhutButtonVariant.Secondary, small = true)
                        AhutButton("退出", {
                            scope.launch { if (api.logoutDormSign()) { loggedIn.value = false; profile.value = null } }
                        }, Modifier.weight(1f), AhutButtonVariant.Danger, small = true)
                    }
                }
            }
            if (msg.value.isNotEmpty()) AhutText(msg.value, palAccent, 12, FontWeight.Bold, Modifier.padding(horizontal = 20.dp))

            AhutSectionTitle("云端自动签到")
            AhutCard(backdrop) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    ActionChip(if (autoSignEnabled.value) "自动签到：开" else "自动签到：关", autoSignEnabled.value,
                        onClick = { autoSignEnabled.value = !autoSignEnabled.value; dirty[0].value = true })
                    ActionChip(if (emailNotify.value) "邮件通知：开" else "邮件通知：关", emailNotify.value,
                        onClick = { emailNotify.value = !emailNotify.value; dirty[3].value = true })
                }
                AhutTextField(autoSignTime.value, { autoSignTime.value = it; dirty[1].value = true }, "HH:mm", Modifier.fillMaxWidth(), label = "开始时间")
                AhutTextField(autoSignOffset.value, { autoSignOffset.value = it; dirty[2].value = true }, "分钟", Modifier.fillMaxWidth(), label = "随机延迟")
                AhutButton(if (autoSignSaving.value) "保存中…" else "保存到云端", {
                    if (!Regex("\\d{2}:\\d{2}").matches(autoSignTime.value)) { autoSignMsg.value = false to "时间格式应为 HH:mm"; return@AhutButton }
                    autoSignSaving.value = true
                    scope.launch {
                        dormSignCloudSave(studentId.value.trim(), vm, kqPwd.value.isNotEmpty(), "已保存", autoSignEnabled, autoSignTime,
                            autoSignOffset, emailNotify, cloudEmail, kqPwd, cloudEmail.value, dirty[0], dirty[1], dirty[2], dirty[3],
                            cloudSyncMsg, autoSignMsg, autoSignSaving)
                        reload()
                    }
                }, enabled = !autoSignSaving.value)
                autoSignMsg.value?.let { (ok, text) -> AhutText(text, if (ok) palGreen else palDanger, 12, FontWeight.Bold) }
            }

            AhutSectionTitle("代签")
            AhutCard(backdrop) {
                val q = quota.value
                AhutText(if (q == null) "暂时无法获取套餐额度" else "${q.optString("planName")}：本月剩余 ${q.optInt("remaining")} / ${q.optInt("quota")} 次", palTextHelper, 12)
                AhutTextField(proxyIds.value, { proxyIds.value = it }, "同学学号，多个用逗号分隔", Modifier.fillMaxWidth(), label = "代签对象")
                AhutButton("帮他们签到", {
                    val targets = proxyIds.value.split(',', '，', ' ').map { it.trim() }.filter { it.isNotEmpty() }
                    if (targets.isEmpty()) { proxyResult.value = "请填写同学学号"; return@AhutButton }
                    busy.value = true
                    scope.launch {
                        val r = api.proxyDormSign(targets.map { AppApi.ProxySignTarget(it) })
                        proxyResult.value = if (!r.success) r.message
                            else r.message + "\n" + r.results.joinToString("\n") { "${it.studentId}：${it.message}" }
                        busy.value = false
                        reload()
                    }
                }, enabled = loggedIn.value && !busy.value)
                if (proxyResult.value.isNotEmpty()) AhutText(proxyResult.value, palTextBody, 12)
            }
        }
    }
}
