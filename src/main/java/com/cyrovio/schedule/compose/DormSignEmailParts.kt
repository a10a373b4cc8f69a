package com.cyrovio.schedule.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.core.network.AppApi
import com.cyrovio.schedule.core.storage.AppPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// The page frame and cards DormSignEmailScreen is built from (Material 3).

/** A page with a back button and title; [content] gets the padding below the title bar. */
@Composable
fun NestedScreenScaffold(title: String, onBack: () -> Unit, content: @Composable (PaddingValues) -> Unit) {
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("返回") }
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        }
        content(PaddingValues(top = 4.dp))
    }
}

@Composable
fun StatusCard(title: String, message: String) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(message, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
fun ToggleCard(title: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            Switch(checked = checked, onCheckedChange = onCheckedChange)
        }
    }
}

@Composable
fun SettingsCard(title: String, subtitle: String, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(12.dp))
            content()
        }
    }
}

/** The entry to the school's web portal for what the app does not handle itself. */
@Composable
fun SchoolWebPortalEntryCard(subtitle: String, onClick: () -> Unit) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(Modifier.padding(16.dp)) {
            Text("打开网页版", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Reads the dorm sign-in email state into the screen's holders: the logged-in profile when there is
 * a session, otherwise the cloud account of the stored student ID (DormSignEmailScreen's reload, also
 * run by saveDormSignEmailCode and unbindDormEmailAndReload after a change).
 */
internal fun reloadDormSignEmail(
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    api: AppApi,
    prefs: AppPreferences,
    loggedInState: MutableState<Boolean>,
    cloudHasAccountState: MutableState<Boolean>,
    cloudAutoSignState: MutableState<Boolean>,
    cloudNotifyState: MutableState<Boolean>,
    boundEmailState: MutableState<String>,
    cloudLastState: MutableState<String>,
    enabledState: MutableState<Boolean>,
    autoSignEnabledState: MutableState<Boolean>,
    emailInputState: MutableState<String>,
    windowStartState: MutableState<String>,
) {
    val preferences = prefs
    var loading by loadingState
    var loggedIn by loggedInState
    var cloudHasAccount by cloudHasAccountState
    var cloudAutoSignEnabled by cloudAutoSignState
    var cloudEmailNotifyEnabled by cloudNotifyState
    var boundEmail by boundEmailState
    var cloudLastSignMessage by cloudLastState
    var emailNotifyEnabled by enabledState
    var autoSignEnabled by autoSignEnabledState
    var emailInput by emailInputState
    var windowStart by windowStartState
        // Set before launching so the spinner replaces the content at once. Every return path
        // below clears it again.
        loading = true
        scope.launch {
        val profile = api.dormSignProfile()
        if (profile != null) {
            loggedIn = true
            boundEmail = profile.profile?.optString("email").orEmpty()
            emailNotifyEnabled = profile.profile?.optBoolean("emailNotifyEnabled", false) ?: false
            autoSignEnabled = profile.profile?.optBoolean("autoSignEnabled", false) ?: false
            // Each reload overwrites whatever was typed with the bound address, so unsaved input
            // is lost after any action.
            emailInput = boundEmail
            // Falls back to 21:30 when the meta or its start time is missing or empty. The window
            // end of 23:59 is fixed in the texts below.
            windowStart = profile.meta?.signWindowStart?.ifEmpty { "21:30" } ?: "21:30"
            loading = false
            return@launch
        }

        loggedIn = false
        // Without a stored student ID there is nothing to query, so the screen shows the
        // not-logged-in view with no cloud details.
        val sid = preferences.getUser()?.studentId.orEmpty()
        if (sid.isEmpty()) {
            loading = false
            return@launch
        }

        val cloud = api.dormSignCloudState(sid)
        if (cloud.success && cloud.hasAccount) {
            cloudHasAccount = true
            cloud.config?.let { cfg ->
                cloudAutoSignEnabled = cfg.autoSignEnabled
                // A null setting counts as off.
                cloudEmailNotifyEnabled = cfg.emailNotifyEnabled == true
                boundEmail = cfg.email.orEmpty()
                cloudLastSignMessage = cfg.lastSignMessage.orEmpty()
            }
        }
        loading = false
        }
}

// The state reads and writes DormSignEmailCards.kt's email cards call.
internal fun getBindEmail(bindEmail: MutableState<String>): String = bindEmail.value
internal fun isEmailNoticeOn(emailNoticeOn: MutableState<Boolean>): Boolean = emailNoticeOn.value
internal fun getInputEmail(inputEmail: MutableState<String>): String = inputEmail.value
internal fun setInputEmail(inputEmail: MutableState<String>, value: String) { inputEmail.value = value }
internal fun getInputCode(inputCode: MutableState<String>): String = inputCode.value
internal fun setInputCode(inputCode: MutableState<String>, value: String) { inputCode.value = value }
internal fun isEditingBinding(editingBinding: MutableState<Boolean>): Boolean = editingBinding.value
internal fun setDormSignMessage(msg: MutableState<String>, value: String) { msg.value = value }
internal fun isDormSignLoading(loading: MutableState<Boolean>): Boolean = loading.value
internal fun setDormSignLoading(loading: MutableState<Boolean>, value: Boolean) { loading.value = value }
internal fun getLastSignWindow(lastSignWindow: MutableState<String>): String = lastSignWindow.value

/**
 * The account's stored auto-sign setting, which a save must send back unchanged; null (with the
 * failure shown and loading ended) when the profile can't be fetched, so the save is not made.
 */
private suspend fun storedAutoSign(
    api: AppApi,
    toast: MutableState<String?>,
    msg: MutableState<String>,
    loading: MutableState<Boolean>,
): Boolean? {
    val current = api.dormSignProfile()
    if (current == null) {
        msg.value = "保存失败，请稍后重试"
        toast.value = msg.value
        loading.value = false
        return null
    }
    return current.profile?.optBoolean("autoSignEnabled", false) ?: false
}

/** Switches the mail notice through saveDormSignEmailProfile, keeping the account's auto-sign setting. */
internal suspend fun toggleNoticeAction(
    api: AppApi,
    toast: MutableState<String?>,
    bindEmail: MutableState<String>,
    emailNoticeOn: MutableState<Boolean>,
    msg: MutableState<String>,
    loading: MutableState<Boolean>,
) {
    val autoSign = storedAutoSign(api, toast, msg, loading) ?: return
    saveDormSignEmailProfile(api, mutableStateOf(autoSign), bindEmail, emailNoticeOn, msg, loading)
    toast.value = msg.value
}

/** Removes the bound email; on success the card's email, notice, inputs and code countdown are cleared. */
internal suspend fun unbindEmailAction(
    api: AppApi,
    msg: MutableState<String>,
    loading: MutableState<Boolean>,
    scope: CoroutineScope,
    ahut: MutableState<String>,
    prefs: AppPreferences,
    inputEmail: MutableState<String>,
    inputCode: MutableState<String>,
    codeCdSec: MutableState<Long>,
    cdJob: MutableState<Job?>,
    bindEmail: MutableState<String>,
    ahutPsd: MutableState<String>,
    emailNoticeOn: MutableState<Boolean>,
    toast: MutableState<String?>,
    ahutSign: MutableState<String>,
    lastSignWindow: MutableState<String>,
) {
    val r = api.unbindDormEmail()
    msg.value = r.message.ifEmpty { if (r.success) "已解绑邮箱" else "解绑失败" }
    if (r.success) {
        bindEmail.value = ""
        emailNoticeOn.value = false
        inputEmail.value = ""
        inputCode.value = ""
        cdJob.value?.cancel()
        cdJob.value = null
        codeCdSec.value = 0L
    }
    toast.value = msg.value
    loading.value = false
}

/** Mails a code to the typed address; on success the code form opens. */
internal fun sendCodeAction(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    msg: MutableState<String>,
    api: AppApi,
    inputEmail: MutableState<String>,
    editingBinding: MutableState<Boolean>,
) {
    val email = inputEmail.value.trim()
    if (!email.contains("@")) { msg.value = "邮箱格式不正确"; return }
    loading.value = true
    msg.value = ""
    scope.launch {
        val r = api.sendDormEmailCode(email)
        msg.value = r.message.ifEmpty { if (r.success) "验证码已发送" else "发送失败" }
        if (r.success) editingBinding.value = true
        loading.value = false
    }
}

/** Saves the typed address with the mailed code; the server refuses a wrong code and nothing changes. */
internal fun saveBindingAction(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    msg: MutableState<String>,
    api: AppApi,
    cdJob: MutableState<Job?>,
    inputEmail: MutableState<String>,
    eNow: MutableState<String>,
    inputCode: MutableState<String>,
    editingBinding: MutableState<Boolean>,
    codeCdSec: MutableState<Long>,
    prefs: AppPreferences,
    emailNoticeOn: MutableState<Boolean>,
    lastSignWindow: MutableState<String>,
    ahutPsd: MutableState<String>,
    ahutSign: MutableState<String>,
    bindEmail: MutableState<String>,
    toast: MutableState<String?>,
    hasBind: MutableState<Boolean>,
) {
    val email = inputEmail.value.trim()
    val code = inputCode.value.trim()
    if (code.isEmpty()) { msg.value = "请输入邮件中的验证码"; return }
    loading.value = true
    msg.value = ""
    scope.launch {
        val autoSign = storedAutoSign(api, toast, msg, loading) ?: return@launch
        val saved = api.saveDormSignProfile(autoSign, email, emailNoticeOn.value, emailCode = code)
        if (saved == null) {
            msg.value = "保存失败，验证码可能不正确"
        } else {
            val bound = saved.profile?.optString("email")?.ifEmpty { null } ?: email
            bindEmail.value = bound
            eNow.value = bound
            hasBind.value = true
            emailNoticeOn.value = saved.profile?.optBoolean("emailNotifyEnabled", emailNoticeOn.value) ?: emailNoticeOn.value
            saved.meta?.signWindowStart?.takeIf { it.isNotEmpty() }?.let { lastSignWindow.value = it }
            editingBinding.value = false
            inputCode.value = ""
            cdJob.value?.cancel()
            cdJob.value = null
            codeCdSec.value = 0L
            msg.value = "邮箱已保存：$bound"
        }
        toast.value = msg.value
        loading.value = false
    }
}
