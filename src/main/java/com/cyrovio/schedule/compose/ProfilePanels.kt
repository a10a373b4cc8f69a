package com.cyrovio.schedule.compose

import android.app.Application
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.core.network.PointsApi
import com.cyrovio.schedule.core.storage.AppPreferences
import com.cyrovio.schedule.compose.uikit.DsSpinner
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 把选中的图片复制为应用私有目录下的头像文件，返回其路径；读取失败时返回 null。 */
internal fun copyToInternalAvatar(vm: AppViewModel, uri: Uri): String? = runCatching {
    val context = vm.getApplication<Application>()
    val outFile = File(context.filesDir, "avatar.png")
    val copied = context.contentResolver.openInputStream(uri)?.use { input ->
        outFile.outputStream().use { output -> input.copyTo(output) }
    }
    if (copied == null) null else outFile.absolutePath
}.getOrNull()

/** 用户中心头部：头像（图片或首字）、姓名学号、积分与连续签到、刷新与换头像。 */
@Composable
internal fun ColumnScope.ProfHeaderPanel(
    displayName: String,
    studentNumber: String,
    vm: AppViewModel,
    avatarPath: String,
    initial: String,
    points: PointsApi,
    summary: MutableState<PointsApi.Summary?>,
    pointsUpdatedAt: MutableState<Long>,
    loading: MutableState<Boolean>,
    inviteCode: MutableState<String>,
    reload: () -> Unit,
    onPhotoPick: () -> Unit,
) {
    val avatar = remember(avatarPath) {
        avatarPath.takeIf { it.isNotEmpty() }?.let { runCatching { BitmapFactory.decodeFile(it)?.asImageBitmap() }.getOrNull() }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(56.dp).clip(CircleShape).background(palAccent.copy(alpha = 0.16f)), contentAlignment = Alignment.Center) {
            if (avatar != null) Image(avatar, "头像", Modifier.size(56.dp), contentScale = ContentScale.Crop)
            else AhutText(initial, palAccent, 22, FontWeight.Bold)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            AhutText(displayName.ifEmpty { "同学" }, palTextPrimary, 17, FontWeight.Bold)
            AhutText(if (studentNumber.isEmpty()) "未绑定学号" else "学号 $studentNumber", palTextHelper, 12)
        }
    }
    Spacer(Modifier.height(12.dp))
    val s = summary.value
    AhutText(
        when {
            loading.value && s == null -> "积分加载中…"
            s == null -> "积分暂不可用"
            s.unlimited -> "积分：无限"
            else -> "积分：${s.balance} · 连续签到 ${s.streakDays} 天"
        },
        palTextPrimary, 14, FontWeight.Bold,
    )
    if (pointsUpdatedAt.value > 0L) {
        AhutText("更新于 " + SimpleDateFormat("MM-dd HH:mm", Locale.US).format(Date(pointsUpdatedAt.value)), palTextHelper, 11)
    }
    Spacer(Modifier.height(10.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        AhutButton("刷新", reload, Modifier.weight(1f), AhutButtonVariant.Secondary, enabled = !loading.value, small = true)
        AhutButton("更换头像", onPhotoPick, Modifier.weight(1f), AhutButtonVariant.Secondary, small = true)
        AhutButton("签到", { vm.navigate("checkin") }, Modifier.weight(1f), small = true)
    }
}

/**
 * 邮箱绑定：发验证码（60 秒冷却）、凭验证码绑定或换绑、解绑。首次绑定得到的积分奖励只提示一次，
 * 记在 [rewardBound] 这个设置键下。
 */
@Composable
internal fun ColumnScope.ProfCampusPanel(
    vm: AppViewModel,
    prefs: AppPreferences,
    scope: CoroutineScope,
    points: PointsApi,
    summary: MutableState<PointsApi.Summary?>,
    loading: MutableState<Boolean>,
    campusText: MutableState<String>,
    passwordText: MutableState<String>,
    studentText: MutableState<String>,
    codeSent: MutableState<Boolean>,
    flagUnbind: MutableState<Boolean>,
    flagBusy: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    codeCooldownUntil: MutableState<Long>,
    codeCooldownSeconds: Int,
    optimisticUnboundReset: MutableState<Boolean>,
    rewardPointsUpdatedAt: MutableState<Long>,
    rewardBound: String,
    rewardShown: MutableState<Boolean>,
    reload: () -> Unit,
) {
    val s = summary.value
    val bound = s?.emailBound == true && !optimisticUnboundReset.value
    val studentId = studentText.value.trim().ifEmpty { prefs.getUser()?.studentId.orEmpty() }.ifEmpty { null }
    AhutText(if (bound) "已绑定：${s?.email.orEmpty()}" else "未绑定邮箱", if (bound) palGreen else palTextHelper, 13, FontWeight.Bold)
    AhutTextField(campusText.value, { campusText.value = it }, "请输入邮箱", Modifier.fillMaxWidth(), label = "邮箱")
    if (codeSent.value) {
        AhutTextField(passwordText.value, { passwordText.value = it.filter(Char::isDigit).take(6) }, "6 位验证码", Modifier.fillMaxWidth(), label = "验证码")
    }
    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        AhutButton(
            if (codeCooldownSeconds > 0) "${codeCooldownSeconds}s" else "发送验证码",
            {
                val email = campusText.value.trim()
                if (!email.contains("@") || !email.contains(".")) { errorMessage.value = "邮箱格式不正确"; return@AhutButton }
                flagBusy.value = true
                scope.launch {
                    val r = points.sendEmailCode(email, studentId)
                    if (r.ok) { codeSent.value = true; codeCooldownUntil.value = System.currentTimeMillis() + 60_000L }
                    errorMessage.value = r.message.ifEmpty { if (r.ok) "验证码已发送" else "发送失败" }
                    flagBusy.value = false
                }
            },
            Modifier.weight(1f), AhutButtonVariant.Secondary, enabled = !flagBusy.value && codeCooldownSeconds == 0, small = true,
        )
        if (codeSent.value) AhutButton(
            if (bound) "换绑" else "绑定",
            {
                if (passwordText.value.length != 6) { errorMessage.value = "请输入邮箱收到的 6 位验证码"; return@AhutButton }
                flagBusy.value = true
                scope.launch {
                    val r = vm.bindEmailSafe(campusText.value.trim(), studentId, passwordText.value)
                    var text = r.message.ifEmpty { if (r.ok) "绑定成功" else "绑定失败" }
                    if (r.ok) {
                        codeSent.value = false
                        passwordText.value = ""
                        optimisticUnboundReset.value = false
                        if (r.gained > 0 && !rewardShown.value) {
                            text += "（+${r.gained} 积分）"
                            prefs.putString(rewardBound, "1")
                            rewardShown.value = true
                            rewardPointsUpdatedAt.value = 0L
                        }
                    }
                    errorMessage.value = text
                    flagBusy.value = false
                    reload()
                }
            },
            Modifier.weight(1f), enabled = !flagBusy.value, small = true,
        )
        if (bound) AhutButton(
            "解绑",
            {
                flagUnbind.value = true
                scope.launch {
                    val r = vm.unbindEmailSafe(studentId)
                    if (r.ok) optimisticUnboundReset.value = true
                    errorMessage.value = r.message.ifEmpty { if (r.ok) "已解绑" else "解绑失败" }
                    flagUnbind.value = false
                    reload()
                }
            },
            Modifier.weight(1f), AhutButtonVariant.Danger, enabled = !flagUnbind.value && !loading.value, small = true,
        )
    }
    if (errorMessage.value.isNotEmpty()) AhutText(errorMessage.value, palAccent, 12, FontWeight.Bold)
}

/**
 * An empty invite code is shown as a loading row with a spinner, and any non-empty value is shown
 * as text. Both branches are followed by the same chip, which navigates to the "checkin" route.
 */
@Composable
internal fun ColumnScope.inviteCodeContent(
    api: AppViewModel,
    inviteCodeState: MutableState<String>,
) {
    if (inviteCodeState.value.isEmpty()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DsSpinner(modifier = Modifier.size(18.dp), color = palAccent)
            Spacer(Modifier.width(10.dp))
            AhutText("加载中…", color = palTextHelper, size = 13)
        }
    } else {
        AhutText(
            "我的邀请码：${inviteCodeState.value}",
            color = palTextPrimary,
            size = 13,
            weight = FontWeight.Bold,
        )
    }
    // This spacer and the chip sit outside the if/else, so they are shown in both the loading and
    // the loaded state.
    Spacer(Modifier.height(8.dp))
    ActionChip(
        text = "查看邀请码 / 邀请好友",
        onClick = remember(api) { { api.navigate("checkin") } },
    )
}
