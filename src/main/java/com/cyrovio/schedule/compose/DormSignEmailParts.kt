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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.core.network.AppApi
import com.cyrovio.schedule.core.storage.AppPreferences
import kotlinx.coroutines.CoroutineScope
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
