/*
 * Shows and edits dorm-sign email reminder settings that live on a server, reached through
 * vm.core.appApi with the session token kept in prefs. A local reload coroutine fetches the server
 * config and copies it into Compose state; LaunchedEffect runs it on first composition, and saving
 * or rebinding runs it again so the screen ends up matching the server. With a stored token, or
 * while loading, the screen offers two toggles, a save button and an email rebind flow in which a
 * code must be sent before the rebind can be confirmed. Without a token it shows a read-only
 * summary of the server account and links to the sign-in page and a web page. Every request
 * reports its outcome through msg.
 */
package com.cyrovio.schedule.compose

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun DormSignEmailScreen(vm: AppViewModel) {
    // All state below is held in remember, so it survives recomposition but starts fresh each time
    // the screen enters composition.
    val api = vm.core.appApi
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val prefs = vm.core.prefs

    var loading by remember { mutableStateOf(true) }
    // Only checks that a token is stored locally, not that the server accepts it; reload re-reads
    // it each time.
    var loggedIn by remember { mutableStateOf(prefs.dormSignSessionToken != null) }
    var boundEmail by remember { mutableStateOf("") }
    var notifyEnabled by remember { mutableStateOf(false) }
    var autoSignEnabled by remember { mutableStateOf(false) }
    var emailInput by remember { mutableStateOf("") }
    var codeInput by remember { mutableStateOf("") }
    var codeSent by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    // Shown until the server config arrives; windowStartLoaded blocks saving until then, so this
    // default is never sent.
    var windowStart by remember { mutableStateOf("21:30") }
    var windowStartLoaded by remember { mutableStateOf(false) }
    // The cloud values are a copy of the server state for the read-only card, kept apart from
    // notifyEnabled and autoSignEnabled, which the toggles change locally until saved.
    var cloudHasAccount by remember { mutableStateOf(false) }
    var cloudAutoSign by remember { mutableStateOf(false) }
    var cloudNotify by remember { mutableStateOf(false) }
    var cloudLast by remember { mutableStateOf("") }

    // Pulls the server-side dorm sign settings into the screen state.
    fun reload() {
        // Each call starts its own coroutine, so overlapping reloads can interleave and the last
        // one to finish sets the state.
        scope.launch {
            loading = true
            loggedIn = prefs.dormSignSessionToken != null
            // runCatching catches anything thrown by the request, so loading still drops to false
            // and the earlier values stay on screen.
            runCatching {
                when (val r = api.getDormSignServerConfig()) {
                    is ApiResult.Ok -> {
                        val cfg = r.value
                        // A null or blank username counts as no account.
                        cloudHasAccount = cfg.username.isNullOrBlank().not()
                        cloudAutoSign = cfg.autoSignEnabled
                        // The explicit server flag wins; when it is null the inverse of
                        // excludeFromNotify is used, e.g. null with excludeFromNotify = true gives
                        // false.
                        cloudNotify = cfg.notifyEnabled ?: !cfg.excludeFromNotify
                        boundEmail = cfg.notifyEmail.orEmpty()
                        cloudLast = cfg.lastSignAt.orEmpty()
                        // Overwrites the local toggles and email input, so any unsaved toggle
                        // change is lost on every reload.
                        notifyEnabled = cloudNotify
                        autoSignEnabled = cloudAutoSign
                        emailInput = boundEmail
                        windowStart = cfg.startTime
                        windowStartLoaded = true
                    }
                    else -> {
                        // Only this flag is cleared; the other fields, including
                        // windowStartLoaded, keep whatever an earlier successful load set.
                        cloudHasAccount = false
                    }
                }
            }
            loading = false
        }
    }

    // The Unit key runs the load once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) { reload() }

    GlassScreen { backdrop ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp),
        ) {
            AhutSectionTitle(title = "晚寝邮箱提醒")
            AhutText(
                "绑定邮箱后可接收晚寝签到结果提醒。换绑需通过邮箱验证码校验；一个学号只能绑定一个邮箱。",
                palTextHelper, 12,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
            )
            // The editable cards also show during loading, so the first frame uses loggedIn from
            // the stored token rather than the summary card.
            if (loggedIn || loading) {
                AhutCard(backdrop = backdrop) {
                    AhutText("通知邮箱：${boundEmail.ifEmpty { "（未绑定）" }}", palTextPrimary, 14, FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    AhutText("签到开始时间：$windowStart", palTextHelper, 12)
                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The toggles only flip local state; nothing reaches the server until the
                        // save button sends both values.
                        AhutButton(
                            text = if (notifyEnabled) "关闭邮件通知" else "开启邮件通知",
                            onClick = { notifyEnabled = !notifyEnabled },
                        )
                        AhutButton(
                            text = if (autoSignEnabled) "关闭自动签到" else "开启自动签到",
                            onClick = { autoSignEnabled = !autoSignEnabled },
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                    AhutButton(
                        text = "保存设置",
                        onClick = {
                            scope.launch {
                                // Refuses to save before any config has loaded, since windowStart
                                // would still hold the default, and tries loading again instead.
                                if (!windowStartLoaded) {
                                    msg = "保存失败"
                                    reload()
                                    return@launch
                                }
                                saving = true
                                // windowStart is sent back exactly as loaded, because this screen
                                // has no way to edit it; the token is passed even when it is null.
                                when (val r = api.updateDormSignEmailSettings(
                                    prefs.dormSignSessionToken, notifyEnabled, autoSignEnabled, windowStart,
                                )) {
                                    is ApiResult.Ok -> msg = "已保存"
                                    is ApiResult.Error -> msg = r.payload.message ?: "保存失败：${r.payload.code}"
                                    else -> msg = "保存失败"
                                }
                                // Reloading after every outcome makes the toggles fall back to the
                                // server values when the save failed.
                                saving = false
                                reload()
                            }
                        },
                    )
                }
                AhutCard(backdrop = backdrop) {
                    AhutText("换绑通知邮箱", palTextPrimary, 14, FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    AhutText("新邮箱：", palTextHelper, 12)
                    BasicTextField(value = emailInput, onValueChange = { emailInput = it }, singleLine = true)
                    // The code field appears only after a send succeeds and hides again after a
                    // successful rebind.
                    if (codeSent) {
                        Spacer(Modifier.height(4.dp))
                        AhutText("验证码：", palTextHelper, 12)
                        BasicTextField(value = codeInput, onValueChange = { codeInput = it }, singleLine = true)
                    }
                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        AhutButton(
                            text = "发送验证码",
                            onClick = {
                                scope.launch {
                                    saving = true
                                    // The email is sent exactly as typed, with no trimming or
                                    // format check on this side.
                                    when (val r = api.sendDormSignEmailCode(prefs.dormSignSessionToken, emailInput)) {
                                        is ApiResult.Ok -> {
                                            codeSent = true
                                            msg = "验证码已发送"
                                        }
                                        is ApiResult.Error -> msg = r.payload.message ?: "发送失败：${r.payload.code}"
                                        else -> msg = "发送失败"
                                    }
                                    saving = false
                                }
                            },
                        )
                        AhutButton(
                            text = "确认换绑",
                            onClick = {
                                scope.launch {
                                    saving = true
                                    // The current email and code inputs are sent together, and the
                                    // server decides whether the code matches.
                                    when (val r = api.bindDormSignEmail(prefs.dormSignSessionToken, emailInput, codeInput)) {
                                        is ApiResult.Ok -> {
                                            // After a successful rebind the code input is cleared
                                            // here, and the reload below refills emailInput from
                                            // the newly bound email.
                                            codeSent = false
                                            codeInput = ""
                                            msg = "换绑成功"
                                        }
                                        is ApiResult.Error -> msg = r.payload.message ?: "换绑失败：${r.payload.code}"
                                        else -> msg = "换绑失败"
                                    }
                                    saving = false
                                    // Reloads on failure as well, so the card always ends with the
                                    // server's current values.
                                    reload()
                                }
                            },
                        )
                    }
                }
            } else
                AhutCard(backdrop = backdrop) {
                    // cloudHasAccount is false both when the server has no username and when the
                    // config request failed, so both cases show the not-connected text.
                    if (cloudHasAccount) {
                        AhutText("服务器上已有你的晚寝签到账号", palTextPrimary, 14, FontWeight.Bold)
                        Spacer(Modifier.height(4.dp))
                        AhutText("通知邮箱：${boundEmail.ifEmpty { "（未绑定）" }}", palTextHelper, 12)
                        AhutText(
                            "云端自动签到：${if (cloudAutoSign) "已开启" else "已关闭"}　邮件通知：${if (cloudNotify) "已开启" else "已关闭"}",
                            palTextHelper, 12,
                        )
                        // The last sign time line appears only when the server returned a
                        // non-empty value.
                        if (cloudLast.isNotEmpty()) AhutText("最近一次签到：$cloudLast", palTextHelper, 12)
                        Spacer(Modifier.height(4.dp))
                        AhutText(
                            "服务器会按上面的设置继续自动签到，不用在本机重新登录。",
                            palTextHelper, 11,
                        )
                        Spacer(Modifier.height(4.dp))
                        AhutText(
                            "换绑通知邮箱需要先登录晚寝签到服务（要用考勤密码），也可以直接用网页版管理。",
                            palTextHelper, 11,
                        )
                    } else {
                        AhutText("未连接晚寝签到服务", palTextPrimary, 14, FontWeight.Bold)
                        Spacer(Modifier.height(4.dp))
                        AhutText(
                            "请先到「晚寝签到」页登录考勤账号，再回到本页设置邮箱提醒。", palTextHelper, 12,
                        )
                    }

                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Navigates to the dorm-sign route, where the attendance login happens and
                        // a session token can be stored.
                        AhutButton(text = "前往晚寝签到", onClick = { vm.navigate("dorm-sign") })
                        AhutButton(
                            text = "用网页版管理", danger = true,
                            onClick = {
                                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://dorm-sign.example/")))
                            },
                        )
                    }
                }
            // Nothing on this screen clears msg, so the latest outcome stays visible until another
            // request replaces it.
            if (msg.isNotEmpty()) AhutText(msg, palAccent, 12, FontWeight.Bold, Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
            // Shown alongside the cards during any reload, including those that follow a save or
            // rebind.
            if (loading) AhutText("加载中…", palTextHelper, 12, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
        }
    }
}
