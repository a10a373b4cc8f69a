/*
 * Renders a settings screen showing this device's identity, a masked form of the stored device
 * token, a button that asks the view model to unbind the device, and a fixed explanation card. The
 * token is read once from preferences and drives both the token label and whether the unbind
 * button is enabled. Two private helpers raise a shared loading flag and clear a status text on
 * the calling thread, then hand the dorm email sign-in request to a coroutine on the given scope.
 * The first step sends the email; the second submits the code and token along with the dorm and
 * preference state.
 */
package com.cyrovio.schedule.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.core.network.AppApi
import com.cyrovio.schedule.core.storage.AppPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The loading flag and status text change synchronously before the launch, so any UI reading these
 * states sees the pending request before the network call begins; nothing in this helper lowers
 * the flag again.
 */
private fun dormSignEmailSubmitFirst(
    scope: CoroutineScope,
    dormSignLoading: MutableState<Boolean>,
    dormSignText: MutableState<String>,
    api: AppApi,
    dormCampusId: MutableState<String>,
    dormSignEmail: MutableState<String>,
) {
    dormSignLoading.value = true
    dormSignText.value = ""
    scope.launch { dormSignEmailSend(api, dormCampusId, dormSignText, dormSignEmail, dormSignLoading) }
}

/**
 * Follows the same order as the first step, updating the flag and text before the coroutine
 * starts, then forwards every dorm, draft, catalog and preference state to
 * dormSignEmailSendWithPrefs unchanged.
 */
private fun dormSignEmailSubmitSecond(
    scope: CoroutineScope,
    dormSignLoading: MutableState<Boolean>,
    dormSignText: MutableState<String>,
    api: AppApi,
    dormCampusId: MutableState<String>,
    dormSignEmail: MutableState<String>,
    dormSignEmailToken: MutableState<String>,
    dormSignCode: MutableState<String>,
    dormBuilding: MutableState<String>,
    dormRoom: MutableState<String>,
    prefs: AppPreferences,
    dormRemoteState: MutableState<com.cyrovio.schedule.core.network.AppDormRemoteState?>,
    dormDraftBuilding: MutableState<String>,
    dormDraftRoom: MutableState<String>,
    dormDraftDirty: MutableState<Boolean>,
    dormBuildings: MutableState<List<com.cyrovio.schedule.core.network.AppDormBuilding>>,
    dormCatalogLoading: MutableState<Boolean>,
    dormSignRange: MutableState<String>,
) {
    dormSignLoading.value = true
    dormSignText.value = ""
    scope.launch {
        dormSignEmailSendWithPrefs(
            api, dormCampusId, dormSignEmail, dormSignEmailToken, dormSignCode, dormSignText, dormSignLoading,
            dormBuilding, scope, dormRoom, prefs, dormRemoteState, dormDraftBuilding, dormDraftRoom, dormDraftDirty, dormBuildings, dormCatalogLoading, dormSignRange
        )
    }
}

@Composable
fun DeviceBindScreen(vm: AppViewModel) {
    val prefs = vm.core.prefs
    val deviceInfo = vm.core.deviceInfo
    val message = remember { mutableStateOf("") }
    // Null and empty are treated alike below: either one shows the "no token" label and disables
    // the unbind button.
    val deviceToken = prefs.deviceToken

    GlassScreen { backdrop ->
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            AhutSectionTitle("设备信息")
            AhutCard(backdrop) {
                AhutText("设备标识", color = PalTextHelper, sizeSp = 11)
                Spacer(Modifier.height(2.dp))
                AhutText(deviceInfo.deviceId, color = PalTextPrimary, sizeSp = 13, weight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                AhutText("机型：${deviceInfo.manufacturer} ${deviceInfo.model}", color = PalTextHelper, sizeSp = 12)
                AhutText("系统：Android ${deviceInfo.osVersion}", color = PalTextHelper, sizeSp = 12)
                AhutText("App 版本：${deviceInfo.appVersionName}（${deviceInfo.appVersionCode}）", color = PalTextHelper, sizeSp = 12)
            }
            AhutSectionTitle("设备令牌")
            AhutCard(backdrop) {
                // A held token is never shown in full here; maskToken decides how much of it stays
                // visible.
                AhutText(if (deviceToken.isNullOrEmpty()) "未持有设备令牌" else maskToken(deviceToken), color = PalTextPrimary, sizeSp = 13, weight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                AhutText("令牌用于本机与服务器的登录态识别，解绑后将清除。", color = PalTextHelper, sizeSp = 11)
                Spacer(Modifier.height(10.dp))
                AhutButton(
                    text = "解绑本机",
                    onClick = { vm.unbindDevice() },
                    variant = AhutButtonVariant.Danger,
                    enabled = !deviceToken.isNullOrEmpty(),
                )
            }
            AhutSectionTitle("说明")
            EmptyHintCard(
                title = "解绑会发生什么？",
                body = "解绑后本机设备令牌被清除，需要重新在登录页输入学号密码登录；已同步到本机的课表不受影响。",
            )
            // Nothing is drawn while the message is empty, so the column gets no padded blank row.
            if (message.value.isNotEmpty()) {
                AhutText(message.value, color = PalAccent, sizeSp = 12, weight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
            }
        }
    }
}

private fun maskToken(token: String): String {
    // A token of 10 characters or fewer is hidden entirely, because the 6-plus-4 split below would
    // otherwise reveal every character of a 10-character token.
    if (token.length <= 10) return "••••••"
    // Example: the 20-character token "abcdef0123456789wxyz" becomes "abcdef••••••wxyz", keeping
    // the first 6 and last 4 characters with six dots between them.
    return token.take(6) + "••••••" + token.takeLast(4)
}
