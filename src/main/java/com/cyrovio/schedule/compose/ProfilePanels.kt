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
import com.cyrovio.schedule.core.data.CachePolicy
import com.cyrovio.schedule.core.data.PointsCacheCodec
import com.cyrovio.schedule.core.data.TimedCache
import com.cyrovio.schedule.core.data.loadCached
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

/**
 * The user-centre card's refresh (CheckinCardContent.kt): loads the summary through the cache as
 * reloadProfile does; [refreshing] and [loading] are raised while it runs.
 */
internal fun reload(
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    cache: TimedCache,
    model: AppViewModel,
    api: PointsApi,
    summaryState: MutableState<PointsApi.Summary?>,
    updatedAt: MutableState<Long>,
    loading: MutableState<Boolean>,
    force: Boolean = false,
) {
    refreshing.value = true
    loading.value = true
    scope.launch {
        val r = cache.loadCached(
            key = "points_summary",
            policy = if (force) CachePolicy.Always else CachePolicy.Minutes(10),
            decode = PointsCacheCodec::decodeSummary,
            fetch = { api.summary() },
            encode = PointsCacheCodec::encodeSummary,
            accept = { it.ok },
            errorText = { it.message },
        )
        summaryState.value = r.data
        updatedAt.value = r.updatedAt
        model.applyPointsSummary(r.data)
        refreshing.value = false
        loading.value = false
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
