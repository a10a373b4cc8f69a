/*
 * Builds the dorm sign-in email settings screen: it loads account state once through reload, then
 * shows a spinner, a read-only portal view when not logged in, or the full settings list. Screen
 * state lives in remembered MutableState holders. These are passed by reference to
 * reloadDormSignEmail, saveDormSignEmailCode and unbindDormEmailAndReload, which write into them,
 * and the UI recomposes from the new values. Each action runs on the remembered coroutine scope in
 * the same way: it clears statusMessage, calls an appApi method, sets statusMessage from the
 * result, and usually reloads. Turning auto sign-in off goes through a confirmation dialog before
 * any API call.
 */
package com.cyrovio.schedule.compose

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * onBack defaults to vm.back() and is only handed to the scaffold's back action.
 */
@Composable
fun DormSignEmailScreen(vm: AppViewModel, onBack: () -> Unit = { vm.back() }) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val api = vm.core.appApi
    val preferences = vm.core.prefs

    // Each holder is kept as a State object as well as a delegated var, because the helper
    // functions take the holder itself and assign its value. A plain delegated local could not be
    // passed that way. loading starts true, so the first frame is the spinner, and nothing in this
    // composable writes loading directly.
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    val loggedInState = remember { mutableStateOf(false) }
    var loggedIn by loggedInState
    val cloudHasAccountState = remember { mutableStateOf(false) }
    var cloudHasAccount by cloudHasAccountState
    val cloudAutoSignEnabledState = remember { mutableStateOf(false) }
    var cloudAutoSignEnabled by cloudAutoSignEnabledState
    val cloudEmailNotifyEnabledState = remember { mutableStateOf(false) }
    var cloudEmailNotifyEnabled by cloudEmailNotifyEnabledState
    val boundEmailState = remember { mutableStateOf("") }
    var boundEmail by boundEmailState
    val cloudLastSignMessageState = remember { mutableStateOf("") }
    var cloudLastSignMessage by cloudLastSignMessageState
    // emailNotifyEnabled and autoSignEnabled drive the logged-in toggles. The cloud* values are
    // only read in the not-logged-in status text.
    val emailNotifyEnabledState = remember { mutableStateOf(false) }
    var emailNotifyEnabled by emailNotifyEnabledState
    val autoSignEnabledState = remember { mutableStateOf(false) }
    var autoSignEnabled by autoSignEnabledState
    val emailInputState = remember { mutableStateOf("") }
    var emailInput by emailInputState
    // These flags are written only by this composable, so they need no holder. They double as busy
    // guards for the mail test and sign-now buttons.
    var mailTestSending by remember { mutableStateOf(false) }
    var signNowSending by remember { mutableStateOf(false) }
    var statusMessage by remember { mutableStateOf<String?>(null) }
    var showDisableAutoSignDialog by remember { mutableStateOf(false) }
    // "21:30" is what the window text shows until a reload writes another start time; the end is
    // always rendered as 23:59.
    val windowStartState = remember { mutableStateOf("21:30") }
    var windowStart by windowStartState
    // Changing the bound address needs the code mailed to the new one.
    val emailCodeState = remember { mutableStateOf("") }
    var emailCode by emailCodeState
    // emailMessage, emailBusy and emailCodeSent exist only to be handed to the helpers. After a
    // save or unbind call returns, emailMessage is copied into statusMessage.
    val emailMessage = remember { mutableStateOf("") }
    val emailBusy = remember { mutableStateOf(false) }
    val emailCodeSent = remember { mutableStateOf(false) }

    // Uses the logged-in profile when available, otherwise falls back to the cloud account state by student ID.
    fun reload() = reloadDormSignEmail(
        scope, loadingState, api, preferences, loggedInState, cloudHasAccountState, cloudAutoSignEnabledState,
        cloudEmailNotifyEnabledState, boundEmailState, cloudLastSignMessageState, emailNotifyEnabledState,
        autoSignEnabledState, emailInputState, windowStartState,
    )

    // Keying on Unit runs the first reload once when the screen enters composition, not on every
    // recomposition. reload is redefined each composition but captures the same remembered
    // holders.
    LaunchedEffect(Unit) { reload() }

    NestedScreenScaffold(
        title = "宿舍签到邮件通知",
        onBack = onBack
    ) { padding ->
        if (loading) {
            // Only the top inset is applied, so the spinner is centred in the space below the
            // title bar.
            Box(modifier = Modifier.fillMaxSize().padding(top = padding.calculateTopPadding()), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // Returning from the content lambda skips both lists while loading is true.
            return@NestedScreenScaffold
        }

        // Without a logged-in profile the screen is read-only: a portal link plus the cloud
        // account summary.
        if (!loggedIn) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = padding.calculateTopPadding())
                    .padding(horizontal = 16.dp),
                contentPadding = PaddingValues(top = 12.dp, bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                item {
                    SchoolWebPortalEntryCard(
                        subtitle = "宿舍签到：统一跳转官网网页进行管理（不应用内处理）"
                    ) {
                        // runCatching swallows a failed launch, for example when no app can handle
                        // ACTION_VIEW. FLAG_ACTIVITY_NEW_TASK lets startActivity work even when
                        // the context is not an Activity.
                        runCatching {
                            context.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://schedule.example/portal/dorm-sign/")
                                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        }
                    }
                }

                item {
                    // For example, with cloudHasAccount true, auto sign on, notify off and
                    // boundEmail empty, the first message reads on/off for each and omits the
                    // bound-email suffix.
                    StatusCard(
                        title = "宿舍签到账号状态（自动签到/邮件通知）",
                        message = if (cloudHasAccount) {
                            "官网已开启自动签到：${if (cloudAutoSignEnabled) "开启" else "关闭"}，邮件通知：${if (cloudEmailNotifyEnabled) "开启" else "关闭"}；验证码登录请优先在网页完成。${if (boundEmail.isEmpty()) "" else " 绑定邮箱：$boundEmail"}"
                        } else {
                            "当前未检测到官网宿舍签到账号。验证码登录请优先使用网页，完成后可回 App 查看状态。"
                        }
                    )
                }
            }
            return@NestedScreenScaffold
        }

	        // The logged-in list applies all scaffold padding, unlike the top-only padding used in
	        // the other two branches.
	        LazyColumn(
	            modifier = Modifier
	                .fillMaxSize()
	                .padding(padding)
	                .padding(horizontal = 16.dp),
	            contentPadding = PaddingValues(bottom = 32.dp),
	            verticalArrangement = Arrangement.spacedBy(12.dp)
	        ) {
	            item {
	                StatusCard(
	                    title = "宿舍签到状态",
	                    message = "手机号验证码登录已在官网完成。当前已登录宿舍签到账号${if (boundEmail.isEmpty()) "" else "，绑定邮箱：$boundEmail"}。"
	                )
	            }

	            item {
	                ToggleCard(
	                    title = "自动签到",
                    checked = autoSignEnabled,
                    onCheckedChange = { checked ->
                        scope.launch {
                            statusMessage = null
                            if (checked) {
                                val result = api.dormSignUpdateAutoSign(context, true)
                                // Here result.message is nullable. When it is null the fallback is
                                // picked from success; with success false the text is the failure
                                // string.
                                statusMessage = result.message ?: if (result.success) "已开启自动签到" else "更新失败"
                                reload()
                            } else {
                                showDisableAutoSignDialog = true
                            }
                        }
                    }
                )
            }

            item {
                ToggleCard(
                    title = "邮件通知",
                    checked = emailNotifyEnabled,
                    onCheckedChange = { checked ->
                        scope.launch {
                            statusMessage = null
                            // The same call handles both on and off and always sends the trimmed
                            // current input, so an empty field is sent as "".
                            val result = api.dormSignUpdateEmail(context, checked, emailInput.trim())
                            statusMessage = result.message ?: if (result.success) "邮件通知状态已更新" else "更新失败"
                            reload()
                        }
                    }
                )
            }

            item {
                SettingsCard(
                    title = "通知邮箱",
                    subtitle = if (boundEmail.isEmpty()) "首次开启邮件通知时必须填写邮箱" else "当前绑定邮箱：$boundEmail"
                ) {
                    OutlinedTextField(
                        value = emailInput,
                        onValueChange = { emailInput = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        label = { Text("通知邮箱") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        enabled = !mailTestSending
                    )

                    Spacer(modifier = Modifier.height(12.dp))

                    Button(
                        onClick = {
                            scope.launch {
                                // This check stops a second tap from starting another send. The
                                // first coroutine sets mailTestSending before it suspends, so any
                                // later launch sees true and returns, even before recomposition
                                // disables the button.
                                if (mailTestSending) {
                                    return@launch
                                }
                                statusMessage = null
                                mailTestSending = true
                                val result = api.dormSignMailTest(context, emailInput.trim())
                                // The flag is cleared before statusMessage and reload, so the
                                // field and button are re-enabled even if reload shows the
                                // spinner.
                                mailTestSending = false
                                statusMessage = result.message ?: if (result.success) "测试邮件已发送" else "发送失败"
                                reload()
                            }
                        },
                        enabled = !mailTestSending,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(if (mailTestSending) "发送中..." else "发送测试邮件")
                    }

                    Spacer(modifier = Modifier.height(8.dp))
                    // Changing the address first mails a code to the new one (the send step of the
                    // other version of this screen).
                    TextButton(
                        onClick = {
                            scope.launch {
                                statusMessage = null
                                // sendDormEmailCode takes no context, and its message is a
                                // non-null String. Because of that, an empty message, not null,
                                // selects the fallback text.
                                val result = api.sendDormEmailCode(emailInput.trim())
                                // emailCodeSent records whether the send succeeded; it is passed
                                // on to saveDormSignEmailCode rather than read by this UI.
                                emailCodeSent.value = result.success
                                statusMessage = result.message.ifEmpty { if (result.success) "验证码已发送" else "发送失败" }
                            }
                        },
                        enabled = emailInput.isNotBlank(),
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("发送验证码到新邮箱")
                    }
                    OutlinedTextField(
                        value = emailCode,
                        onValueChange = { emailCode = it.trim() },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        label = { Text("邮件中的验证码（换绑时填写）") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Button(
                        onClick = {
                            scope.launch {
                                statusMessage = null
                                // The save helper gets every holder that reload needs, so it can
                                // refresh the screen itself. Its outcome is reported only through
                                // emailMessage.
                                saveDormSignEmailCode(
                                    api, autoSignEnabledState, emailInputState, emailNotifyEnabledState, emailCodeState, emailMessage,
                                    emailBusy, emailCodeSent, scope, loadingState, preferences, loggedInState, cloudHasAccountState,
                                    cloudAutoSignEnabledState, cloudEmailNotifyEnabledState, boundEmailState, cloudLastSignMessageState, windowStartState,
                                )
                                statusMessage = emailMessage.value
                            }
                        },
                        enabled = emailCode.isNotEmpty(),
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("验证并换绑")
                    }
                    // Unbinding is offered only while an address is bound.
                    if (boundEmail.isNotBlank()) {
                        TextButton(
                            onClick = {
                                scope.launch {
                                    statusMessage = null
                                    // The unbind helper gets the same holders reload needs, and
                                    // its outcome is reported through emailMessage like the save
                                    // helper's.
                                    unbindDormEmailAndReload(
                                        api, emailMessage, emailBusy, scope, loadingState, preferences, loggedInState, cloudHasAccountState,
                                        cloudAutoSignEnabledState, cloudEmailNotifyEnabledState, boundEmailState, cloudLastSignMessageState,
                                        emailNotifyEnabledState, autoSignEnabledState, emailInputState, windowStartState,
                                    )
                                    statusMessage = emailMessage.value
                                }
                            },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text("解绑邮箱")
                        }
                    }

                    // The send window appears under the email field only when an address is bound
                    // and notifications are on; the card below always shows it.
                    if (boundEmail.isNotBlank() && emailNotifyEnabled) {
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = "邮件发送时段：北京时间 $windowStart-23:59",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }

            item {
                SettingsCard(
                    title = "启用时段",
                    subtitle = "北京时间 $windowStart-23:59"
                ) {
                    // The time shown comes from windowStart, so it follows whatever the last
                    // reload stored.
                    Text(
                        text = "自动签到与邮件通知都必须开启，并绑定通知邮箱后，才会在北京时间 $windowStart-23:59 内生效。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }

            item {
                Button(
                    onClick = {
                        scope.launch {
                            // Same re-entry guard as the mail test: the first coroutine sets
                            // signNowSending before dormSignNow suspends.
                            if (signNowSending) {
                                return@launch
                            }
                            statusMessage = null
                            signNowSending = true
                            val result = api.dormSignNow(context)
                            signNowSending = false
                            // Same fallback rule as the other calls: a null message gives the
                            // success or failure default.
                            statusMessage = result.message ?: if (result.success) "已提交立即签到" else "签到失败"
                            reload()
                        }
                    },
                    enabled = !signNowSending,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(if (signNowSending) "签到中..." else "立即签到")
                }
            }

            // The result card is added only for a non-null, non-blank message. Every action clears
            // statusMessage first, so an old result is hidden while a new call is in flight.
            statusMessage?.takeIf { it.isNotBlank() }?.let { message ->
                item {
                    StatusCard(title = "操作结果", message = message)
                }
            }

            item {
                StatusCard(
                    title = "说明",
                    message = "手机号验证码登录、2FA 与账号绑定请在官网宿舍签到网页完成。App 仅展示状态并在必要时提交签到操作。"
                )
            }
        }
    }

    // The dialog sits outside the scaffold content so it overlays the screen. It can only be
    // raised from the logged-in auto sign-in toggle.
    if (showDisableAutoSignDialog) {
        AlertDialog(
            onDismissRequest = { showDisableAutoSignDialog = false },
            title = { Text("提醒") },
            text = { Text("关闭后本学期宿舍自动签到可能失效，需要重新测试，是否确定关闭？") },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDisableAutoSignDialog = false
                        scope.launch {
                            statusMessage = null
                            // This confirm button is the only path that switches auto sign-in off.
                            // The dialog is closed before the coroutine starts, so it does not
                            // stay open during the request.
                            val result = api.dormSignUpdateAutoSign(context, false)
                            statusMessage = result.message ?: if (result.success) "已关闭自动签到" else "更新失败"
                            reload()
                        }
                    }
                ) {
                    Text("确定关闭")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDisableAutoSignDialog = false }) {
                    // Cancel only closes the dialog. No API call is made and autoSignEnabled is
                    // unchanged, so the switch stays on.
                    Text("取消")
                }
            }
        )
    }
}
