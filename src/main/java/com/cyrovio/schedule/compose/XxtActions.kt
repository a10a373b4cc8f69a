package com.cyrovio.schedule.compose

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.cyrovio.schedule.core.model.XxtAccount
import com.cyrovio.schedule.core.model.XxtProfile
import com.cyrovio.schedule.core.network.ApiClient
import com.cyrovio.schedule.core.network.XxtApi
import com.cyrovio.schedule.core.storage.AppPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// 学习通各页面的加载与操作（不含界面）。

/** `data:image/...;base64,xxx` 或裸 base64 → 图片；失败为 null。 */
internal fun decodeDataUri(dataUri: String): ImageBitmap? = runCatching {
    val bytes = Base64.decode(dataUri.substringAfter(',', dataUri), Base64.DEFAULT)
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
}.getOrNull()

internal fun sidHeader(sid: String?): Map<String, String> = if (sid.isNullOrEmpty()) emptyMap() else mapOf("X-Student-Id" to sid)

/** 重新读本机账号名单与当前账号，再向后端刷新资料。 */
internal fun refreshSession(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    prefs: AppPreferences,
    xxt: XxtApi,
    accounts: MutableState<List<XxtAccount>>,
    loggedIn: MutableState<Boolean>,
    profile: MutableState<XxtProfile?>,
    avatarUrl: MutableState<String>,
    message: MutableState<String>,
    refreshing: MutableState<Boolean>,
) {
    scope.launch {
        loading.value = true
        accounts.value = XxtLocalStore.list(prefs)
        val current = accounts.value.firstOrNull { it.studentId == prefs.xxtCurrentAccount }
        loggedIn.value = current != null
        profile.value = current?.profile
        if (current != null) refreshHomeProfile(prefs, xxt, message, refreshing, profile, accounts, avatarUrl)
        loading.value = false
    }
}

internal fun fetchXxtActivities(
    scope: CoroutineScope,
    currentStudentId: MutableState<String>,
    activities: MutableState<List<XxtApi.XxtActivity>>,
    activitiesLoading: MutableState<Boolean>,
    activitiesError: MutableState<String?>,
    xxt: XxtApi,
    ipBanNotice: MutableState<String?>,
) {
    scope.launch {
        activitiesLoading.value = true
        val r = xxt.getActivities(currentStudentId.value.ifEmpty { null })
        if (r.success) activities.value = r.activities
        activitiesError.value = if (r.success) null else r.message ?: "获取签到活动失败"
        ipBanNotice.value = r.ipBanNotice
        activitiesLoading.value = false
    }
}

internal fun fetchXxtExtra(
    scope: CoroutineScope,
    currentStudentId: MutableState<String>,
    extraCourses: MutableState<List<XxtExtraCourse>>,
    client: ApiClient,
    base: String,
) {
    scope.launch {
        val j = runCatching { client.send(base, "GET", "/api/xxt/extra-courses", headers = sidHeader(currentStudentId.value)).json() }.getOrNull()
            ?: return@launch
        val arr = j.optJSONArray("list") ?: JSONArray()
        extraCourses.value = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map {
            XxtExtraCourse(it.optString("id"), it.optString("courseId"), it.optString("classId"), it.optString("courseName"))
        }
    }
}

/** 补录课程：[input] 为课程邀请码。返回 (成功, 提示)。 */
internal suspend fun addExtraCourse(client: ApiClient, base: String, input: String, sid: String?): Pair<Boolean, String> = try {
    val j = client.send(base, "POST", "/api/xxt/extra-courses", JSONObject().put("input", input.trim()), sidHeader(sid)).json()
    j.optBoolean("success") to j.optString("message")
} catch (e: Exception) {
    false to "网络异常：${e.message.orEmpty()}"
}

internal suspend fun removeExtraCourse(client: ApiClient, base: String, id: String, sid: String?): Boolean =
    runCatching { client.send(base, "DELETE", "/api/xxt/extra-courses/$id", headers = sidHeader(sid)).json().optBoolean("success") }
        .getOrDefault(false)

/** 签到页的预设：两份列表分开保存。 */
internal fun loadPresets(
    scope: CoroutineScope,
    xxt: XxtApi,
    presetAddresses: MutableState<List<XxtApi.XxtPresetAddress>>,
    presetPictures: MutableState<List<XxtApi.XxtPresetPicture>>,
) {
    scope.launch {
        val r = xxt.getPresets()
        r.presets?.let {
            presetAddresses.value = it.addresses
            presetPictures.value = it.pictures
        }
    }
}

/** 读出选中图片并转成 JPEG base64。 */
internal fun readImageBase64(context: android.content.Context, uri: android.net.Uri): String? = runCatching {
    val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return null
    val out = java.io.ByteArrayOutputStream()
    bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, out)
    Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}.getOrNull()

internal fun loadFriends(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    api: XxtApi,
    reviewShareCode: MutableState<String>,
    reviewFriends: MutableState<List<XxtApi.XxtFriend>>,
) {
    scope.launch {
        loading.value = true
        val r = api.getFriends()
        if (r.success) {
            reviewShareCode.value = r.shareCode
            reviewFriends.value = r.friends
        }
        loading.value = false
    }
}

internal fun xxtPresetsScreenLoad(
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    xxt: XxtApi,
    presetsState: MutableState<XxtApi.XxtPresets>,
    messageState: MutableState<String>,
) {
    scope.launch {
        loadingState.value = true
        val r = xxt.getPresets()
        if (r.success) r.presets?.let { presetsState.value = it } else messageState.value = r.message ?: "获取预设失败"
        loadingState.value = false
    }
}

/** 改一条预设位置（如常用 / 备用）。返回 (成功, 提示)。 */
internal suspend fun updatePresetAddress(client: ApiClient, base: String, id: String, body: JSONObject, sid: String): Pair<Boolean, String> = try {
    val j = client.send(base, "PUT", "/api/xxt/presets/addresses/$id", body, sidHeader(sid)).json()
    j.optBoolean("success") to j.optString("message")
} catch (e: Exception) {
    false to "网络异常：${e.message.orEmpty()}"
}

internal fun setPresetAddressSlot(
    client: ApiClient,
    base: String,
    sid: String,
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    presets: XxtApi,
    address: XxtApi.XxtPresetAddress,
    presetsState: MutableState<XxtApi.XxtPresets>,
    messageState: MutableState<String>,
) = togglePresetSlot(scope, address, client, base, sid, loadingState, presets, presetsState, messageState)

internal class XxtPresetDeleteJob(
    private val xxt: XxtApi,
    private val picture: XxtApi.XxtPresetPicture,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val presets: MutableState<XxtApi.XxtPresets>,
    private val message: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) = deletePresetPicture(xxt, picture, scope, loading, presets, message)
}

internal fun loadXxtAutoSignConfig(
    scope: CoroutineScope,
    configLoading: MutableState<Boolean>,
    api: XxtApi,
    lockPassword: MutableState<String>,
    config: MutableState<JSONObject?>,
    message: MutableState<String?>,
    configLoadFailed: MutableState<Boolean>,
) {
    scope.launch {
        configLoading.value = true
        val c = api.getAutoSignConfig(lockPassword.value)
        config.value = c
        configLoadFailed.value = c == null
        if (c == null) message.value = "读取配置失败（锁定密码不对或未登录）"
        configLoading.value = false
    }
}

/** 截止时间文本（yyyy-MM-dd HH:mm）→ "剩 x 天 y 小时" / "已截止"；解析不了为空串。 */
internal fun computeRemaining(deadline: String, now: Long): String {
    val at = com.cyrovio.schedule.core.data.xxt.XxtTime.parseTimestampText(deadline) ?: return ""
    return if (at <= now) "已截止" else "剩 " + com.cyrovio.schedule.core.data.xxt.XxtTime.remaining(at, now)
}
