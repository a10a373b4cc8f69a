package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.network.AppApi
import com.cyrovio.schedule.core.network.AppDormBuilding
import com.cyrovio.schedule.core.network.AppDormRemoteState
import com.cyrovio.schedule.core.storage.AppPreferences
import kotlinx.coroutines.CoroutineScope

/** 晚寝邮箱第一步：向填写的邮箱发送验证码（服务器按当前晚寝会话识别账号）。 */
internal suspend fun dormSignEmailSend(
    api: AppApi,
    dormCampusId: MutableState<String>,
    dormSignText: MutableState<String>,
    dormSignEmail: MutableState<String>,
    dormSignLoading: MutableState<Boolean>,
) {
    val email = dormSignEmail.value.trim()
    if (!email.contains("@")) {
        dormSignText.value = "邮箱格式不正确"
    } else {
        val r = api.sendDormEmailCode(email)
        dormSignText.value = r.message.ifEmpty { if (r.success) "验证码已发送" else "发送失败" }
    }
    dormSignLoading.value = false
}

/**
 * 晚寝邮箱第二步：用邮件里的验证码保存通知邮箱；成功后以服务器回的资料刷新远端状态、楼栋房间
 * 与其草稿、签到时段。验证码错误时服务器拒绝，状态保持不变。
 */
internal suspend fun dormSignEmailSendWithPrefs(
    api: AppApi,
    dormCampusId: MutableState<String>,
    dormSignEmail: MutableState<String>,
    dormSignEmailToken: MutableState<String>,
    dormSignCode: MutableState<String>,
    dormSignText: MutableState<String>,
    dormSignLoading: MutableState<Boolean>,
    dormBuilding: MutableState<String>,
    scope: CoroutineScope,
    dormRoom: MutableState<String>,
    prefs: AppPreferences,
    dormRemoteState: MutableState<AppDormRemoteState?>,
    dormDraftBuilding: MutableState<String>,
    dormDraftRoom: MutableState<String>,
    dormDraftDirty: MutableState<Boolean>,
    dormBuildings: MutableState<List<AppDormBuilding>>,
    dormCatalogLoading: MutableState<Boolean>,
    dormSignRange: MutableState<String>,
) {
    val code = dormSignCode.value.trim()
    if (code.isEmpty()) {
        dormSignText.value = "请输入邮件中的验证码"
        dormSignLoading.value = false
        return
    }
    val saved = api.saveDormSignProfile(true, dormSignEmail.value.trim(), true, emailCode = code)
    if (saved == null) {
        dormSignText.value = "验证码不正确或已过期"
        dormSignLoading.value = false
        return
    }
    val remote = AppDormRemoteState.of(saved, dormCampusId.value)
    dormRemoteState.value = remote
    if (remote.building.isNotEmpty()) dormBuilding.value = remote.building
    if (remote.room.isNotEmpty()) dormRoom.value = remote.room
    dormDraftBuilding.value = dormBuilding.value
    dormDraftRoom.value = dormRoom.value
    dormDraftDirty.value = false
    dormSignRange.value = "${remote.signWindowStart.ifEmpty { "21:30" }}-23:59"
    dormSignEmailToken.value = ""
    dormSignCode.value = ""
    dormSignText.value = "邮箱已验证：${remote.email.ifEmpty { dormSignEmail.value.trim() }}"
    dormSignLoading.value = false
}
