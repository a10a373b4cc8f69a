/*
 * Two Compose pieces for a card that manages a bound email: one shows the current address and the
 * reminder state with toggle and unbind buttons, and the other takes a new address, requests a
 * code and saves the binding. Both pieces keep nothing of their own. Every value lives in
 * MutableState holders passed in by the caller and is read and written only through getter and
 * setter helpers. The click handlers hand those same holders to action functions. A shared loading
 * flag disables the buttons while an action is running.
 */
package com.cyrovio.schedule.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.core.network.AppApi
import com.cyrovio.schedule.core.storage.AppPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Card content showing the currently bound email, the notice state and the toggle / unbind actions.
@Composable
private fun ColumnScope.dormSignEmailBindingContent(
    loading: MutableState<Boolean>,
    emailNoticeOn: MutableState<Boolean>,
    bindEmail: MutableState<String>,
    inputEmail: MutableState<String>,
    inputCode: MutableState<String>,
    codeCdSec: MutableState<Long>,
    cdJob: MutableState<Job?>,
    coroutineScope: CoroutineScope,
    api: AppApi,
    prefs: AppPreferences,
    msg: MutableState<String>,
    lastSignWindow: MutableState<String>,
    toast: MutableState<String?>,
    ahut: MutableState<String>,
    ahutPsd: MutableState<String>,
    ahutSign: MutableState<String>,
) {
    // Read once per composition. An empty value means no email is bound, which shows the
    // placeholder in orange, disables the toggle and hides the unbind button.
    val eNow = getBindEmail(bindEmail)
    AhutText(text = "当前绑定邮箱", color = PalTextHelper, fontSize = 11)
    Spacer(modifier = Modifier.height(2.dp))
    AhutText(
        text = if (eNow.isEmpty()) "（未绑定）" else eNow,
        color = if (eNow.isEmpty()) PalOrange else PalGreen,
        fontSize = 14,
        fontWeight = FontWeight.Bold,
    )
    Spacer(modifier = Modifier.height(6.dp))
    AhutText(
        text = "邮件通知：" + if (isEmailNoticeOn(emailNoticeOn)) "已开启" else "已关闭",
        color = PalTextHelper,
        fontSize = 12,
    )
    // The last sign-in window value is placed in the middle of the reminder sentence, so an empty
    // value leaves a gap between the two fixed parts.
    AhutText(
        text = "签到窗口 " + getLastSignWindow(lastSignWindow) + " 起自动签到完成后发送提醒邮件。",
        color = PalTextHelper,
        fontSize = 11,
    )
    Spacer(modifier = Modifier.height(10.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A toggle needs a bound address and no action in progress. If either is missing, the
        // button stays visible but disabled.
        val canToggle = eNow.isNotEmpty() && !isDormSignLoading(loading)
        AhutButton(
            text = when {
                // The loading label takes priority, so a running action hides whether reminders
                // are on or off.
                isDormSignLoading(loading) -> "处理中…"
                isEmailNoticeOn(emailNoticeOn) -> "关闭邮件提醒"
                else -> "开启邮件提醒"
            },
            onClick = {
                setDormSignLoading(loading, true)
                setDormSignMessage(msg, "")
                coroutineScope.launch {
                    // The toggle lambda sets loading to true and clears the message before it
                    // launches this coroutine. The recomposition that follows disables both
                    // buttons, so a second tap can't start a parallel request.
                    toggleNoticeAction(
                        api = api,
                        toast = toast,
                        bindEmail = bindEmail,
                        emailNoticeOn = emailNoticeOn,
                        msg = msg,
                        loading = loading,
                    )
                }
            },
            enabled = canToggle,
            compact = true,
        )
        // The unbind button exists only while an address is bound. For that reason its enabled
        // check looks only at the loading flag.
        if (eNow.isNotEmpty()) {
            AhutButton(
                text = "解绑邮箱",
                onClick = {
                    setDormSignLoading(loading, true)
                    setDormSignMessage(msg, "")
                    coroutineScope.launch {
                        // The unbind action gets the input fields, the code countdown and its job,
                        // the stored preferences and the login-related states as well as the
                        // binding itself. It can therefore act on the whole card's state, not only
                        // the bound address.
                        unbindEmailAction(
                            api = api,
                            msg = msg,
                            loading = loading,
                            scope = coroutineScope,
                            ahut = ahut,
                            prefs = prefs,
                            inputEmail = inputEmail,
                            inputCode = inputCode,
                            codeCdSec = codeCdSec,
                            cdJob = cdJob,
                            bindEmail = bindEmail,
                            ahutPsd = ahutPsd,
                            emailNoticeOn = emailNoticeOn,
                            toast = toast,
                            ahutSign = ahutSign,
                            lastSignWindow = lastSignWindow,
                        )
                    }
                },
                enabled = !isDormSignLoading(loading),
                v = AhutButtonVariant.Danger,
                compact = true,
            )
        }
    }
}

// Card content for binding or changing the email: address input, code request and the code form.
@Composable
private fun ColumnScope.dormSignEmailChangeContent(
    coroutineScope: CoroutineScope,
    api: AppApi,
    loading: MutableState<Boolean>,
    editingBinding: MutableState<Boolean>,
    bindEmail: MutableState<String>,
    hasBind: MutableState<Boolean>,
    codeCdSec: MutableState<Long>,
    cdJob: MutableState<Job?>,
    msg: MutableState<String>,
    inputEmail: MutableState<String>,
    inputCode: MutableState<String>,
    lastSignWindow: MutableState<String>,
    emailNoticeOn: MutableState<Boolean>,
    prefs: AppPreferences,
    ahutPsd: MutableState<String>,
    ahutSign: MutableState<String>,
    toast: MutableState<String?>,
    eNow: MutableState<String>,
) {
    // The heading switches between bind and change based only on whether the bound address is
    // empty.
    AhutText(
        text = if (getBindEmail(bindEmail).isEmpty()) "绑定邮箱" else "换绑邮箱",
        color = PalTextPrimary,
        fontSize = 14,
        fontWeight = FontWeight.Bold,
    )
    Spacer(modifier = Modifier.height(8.dp))
    // Each keystroke goes through setInputEmail, so the field shows whatever the holder contains
    // after that setter runs.
    AhutTextField(
        value = getInputEmail(inputEmail),
        onValueChange = { newValue -> setInputEmail(inputEmail, newValue) },
        label = "",
        modifier = Modifier.fillMaxWidth(),
        placeholder = "邮箱地址",
    )
    Spacer(modifier = Modifier.height(8.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Unlike the toggle and unbind handlers, this handler calls sendCodeAction directly
        // without launching a coroutine first. Instead it passes the scope in, along with the
        // editing flag.
        AhutButton(
            text = "发送验证码",
            onClick = {
                sendCodeAction(
                    scope = coroutineScope,
                    loading = loading,
                    msg = msg,
                    api = api,
                    inputEmail = inputEmail,
                    editingBinding = editingBinding,
                )
            },
            enabled = !isDormSignLoading(loading) &&
                !getInputEmail(inputEmail).isBlank(),
            compact = true,
        )
    }
    // The code field and the save button appear only while the editing flag is true. That flag is
    // one of the states handed to sendCodeAction.
    if (isEditingBinding(editingBinding)) {
        Spacer(modifier = Modifier.height(8.dp))
        AhutTextField(
            value = getInputCode(inputCode),
            onValueChange = { newValue -> setInputCode(inputCode, newValue) },
            label = "",
            modifier = Modifier.fillMaxWidth(),
            placeholder = "邮箱验证码",
        )
        Spacer(modifier = Modifier.height(8.dp))
        // The save action receives both the displayed-address state eNow and bindEmail, plus
        // hasBind, the countdown job and the stored preferences. Together these cover everything
        // that a successful save may need to update.
        AhutButton(
            text = "保存绑定",
            onClick = {
                saveBindingAction(
                    scope = coroutineScope,
                    loading = loading,
                    msg = msg,
                    api = api,
                    cdJob = cdJob,
                    inputEmail = inputEmail,
                    eNow = eNow,
                    inputCode = inputCode,
                    editingBinding = editingBinding,
                    codeCdSec = codeCdSec,
                    prefs = prefs,
                    emailNoticeOn = emailNoticeOn,
                    lastSignWindow = lastSignWindow,
                    ahutPsd = ahutPsd,
                    ahutSign = ahutSign,
                    bindEmail = bindEmail,
                    toast = toast,
                    hasBind = hasBind,
                )
            },
            enabled = !isDormSignLoading(loading) &&
                !getInputCode(inputCode).isBlank(),
        )
    }
}
