package com.cyrovio.schedule.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import com.cyrovio.schedule.core.network.ApiClient
import com.cyrovio.schedule.core.network.XxtApi
import com.kyant.backdrop.Backdrop
import kotlinx.coroutines.CoroutineScope

// ── 学习通页面的共用小件 ──

val xxtTextPrimary: Color get() = palTextPrimary
val xxtTextBody: Color get() = palTextBody
val xxtTextHelper: Color get() = palTextHelper
val xxtAccent: Color get() = palAccent
val xxtWarn: Color get() = palDanger
val xxtOrange: Color get() = palOrange

@Composable
internal fun T(
    text: String,
    color: Color = xxtTextPrimary,
    fontSize: Int = 13,
    fontWeight: FontWeight = FontWeight.Normal,
    modifier: Modifier = Modifier,
) = AhutText(text, color, fontSize, fontWeight, modifier)

@Composable
internal fun XxtCard(backdrop: Backdrop, content: @Composable () -> Unit) {
    AhutCard(backdrop) { content() }
}

@Composable
internal fun XxtSectionTitle(text: String, modifier: Modifier = Modifier) =
    T(text, xxtTextPrimary, 15, FontWeight.Bold, modifier.padding(bottom = 4.dp))

@Composable
internal fun XxtHint(text: String) = T(text, xxtTextBody, 11)

@Composable
internal fun BusyRow(text: String) = LoadingCard(text)

@Composable
internal fun XxtMiniButton(backdrop: Backdrop, label: String, onClick: () -> Unit, enabled: Boolean = true) {
    Box(
        Modifier.clip(RoundedCornerShape(50)).background(if (enabled) xxtAccent.copy(alpha = 0.14f) else xxtTextHelper.copy(alpha = 0.12f))
            .clickable(enabled = enabled, onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp),
    ) { T(label, if (enabled) xxtAccent else xxtTextHelper, 12, FontWeight.Bold) }
}

@Composable
internal fun FriendActionsContent(
    coroutineScope: CoroutineScope,
    api: XxtApi,
    friend: XxtApi.XxtFriend,
    message: MutableState<String>,
    friends: MutableState<List<XxtApi.XxtFriend>>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            T(friend.name.ifEmpty { friend.studentId }, xxtTextPrimary, 14, FontWeight.Bold)
            T(friend.studentId + if (friend.sessionExpired) " · 会话过期" else " · 在线", if (friend.sessionExpired) xxtOrange else xxtTextHelper, 11)
        }
        T("移除", xxtWarn, 12, modifier = Modifier.clickable(onClick = remember(friend) { XxtFriendRemoveClick(coroutineScope, api, friend, message, friends) }))
    }
}

@Composable
internal fun PresetAddressContent(
    backdrop: Backdrop,
    address: XxtApi.XxtPresetAddress,
    scope: CoroutineScope,
    client: ApiClient,
    base: String,
    sid: String,
    xxt: XxtApi,
    loading: MutableState<Boolean>,
    presets: MutableState<XxtApi.XxtPresets>,
    message: MutableState<String>,
) {
    val row = remember(address) { XxtPresetAddressRow(backdrop, address, scope, client, base, sid, xxt, loading, presets, message) }
    row()
}

@Composable
internal fun XxtQuestionCard(backdrop: Backdrop, question: XxtApi.XxtQuestion, index: Int) {
    XxtCard(backdrop) {
        T("${index + 1}. ${stripHtml(question.title)}", xxtTextPrimary, 13, FontWeight.Bold)
        if (question.type.isNotEmpty()) T(question.type, xxtTextHelper, 11)
        T("我的答案：${question.myAnswer.ifEmpty { "—" }}", xxtTextBody, 12)
        if (question.rightAnswer.isNotEmpty()) T("正确答案：${question.rightAnswer}", palGreen, 12)
        if (question.score.isNotEmpty()) T("得分：${question.score}", xxtAccent, 12)
    }
}
