package com.cyrovio.schedule.compose

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.xxt.XxtSection
import com.cyrovio.schedule.compose.xxt.XxtTodoCard
import com.cyrovio.schedule.compose.xxt.rememberXxtFeed
import com.cyrovio.schedule.core.domain.XxtSignPhase
import com.cyrovio.schedule.core.model.XxtAccount
import com.cyrovio.schedule.core.model.XxtProfile
import com.cyrovio.schedule.core.network.ApiClient
import com.cyrovio.schedule.core.network.XxtApi
import com.cyrovio.schedule.core.storage.AppPreferences
import com.kyant.backdrop.Backdrop
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 屏幕主体：玻璃背景上的一列卡片。 */
@Composable
private fun XxtPage(content: androidx.compose.foundation.lazy.LazyListScope.(Backdrop) -> Unit) {
    GlassScreen { backdrop ->
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(top = 8.dp, bottom = 96.dp)) { content(backdrop) }
    }
}

// ── 主页 ──

@Composable
fun XxtHomeTab(vm: AppViewModel) {
    val prefs = vm.core.prefs
    val xxt = vm.core.xxtApi
    val scope = rememberCoroutineScope()
    val accounts = remember { mutableStateOf(XxtLocalStore.list(prefs)) }
    val loggedIn = remember { mutableStateOf(prefs.xxtCurrentAccount.isNotEmpty()) }
    val profile = remember { mutableStateOf<XxtProfile?>(null) }
    val avatarUrl = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }
    // Read again whenever the tab shows with no page over it (the login page may have changed the account).
    val uncovered = vm.overlay == null
    LaunchedEffect(uncovered) { if (uncovered) refreshSession(scope, loading, prefs, xxt, accounts, loggedIn, profile, avatarUrl, message, refreshing) }
    XxtPage { backdrop ->
        if (!loggedIn.value) {
            item("login") {
                AhutCard(backdrop) {
                    XxtSectionTitle("学习通")
                    T("登录学习通后可查看作业、考试、通知，并完成签到与刷课。", xxtTextHelper, 12)
                    Spacer(Modifier.height(10.dp))
                    AhutButton("登录学习通", { vm.navigate("xxt-login") })
                }
            }
            return@XxtPage
        }
        item("profile") {
            AhutCard(backdrop) {
                val p = profile.value
                T(p?.name ?: prefs.xxtCurrentAccount, xxtTextPrimary, 17, FontWeight.Bold)
                T(listOfNotNull(p?.schoolname, "学号 ${prefs.xxtCurrentAccount}").joinToString(" · "), xxtTextHelper, 12)
                if (avatarUrl.value.isNotEmpty()) T("头像：${avatarUrl.value}", xxtTextHelper, 10)
                if (message.value.isNotEmpty()) T(message.value, xxtAccent, 12)
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    XxtMiniButton(backdrop, if (refreshing.value) "刷新中…" else "刷新资料", {
                        scope.launch { refreshHomeProfile(prefs, xxt, message, refreshing, profile, accounts, avatarUrl) }
                    }, enabled = !refreshing.value)
                    XxtMiniButton(backdrop, "退出登录", {
                        scope.launch { logoutHomeAccount(prefs, xxt, accounts, loggedIn, profile, avatarUrl, scope, loading, message, refreshing) }
                    })
                    XxtMiniButton(backdrop, "添加账号", { vm.navigate("xxt-login") })
                }
                if (accounts.value.size > 1) {
                    Spacer(Modifier.height(8.dp))
                    T("切换账号", xxtTextHelper, 11)
                    accounts.value.filter { it.studentId != prefs.xxtCurrentAccount }.forEach { a ->
                        T("${a.profile.name ?: a.studentId}（${a.studentId}）", xxtAccent, 13, modifier = Modifier.clickable {
                            prefs.xxtCurrentAccount = a.studentId
                            refreshSession(scope, loading, prefs, xxt, accounts, loggedIn, profile, avatarUrl, message, refreshing)
                        }.padding(vertical = 4.dp))
                    }
                }
            }
        }
        item("todo") {
            val feed = rememberXxtFeed(xxt, setOf(XxtSection.WORKS, XxtSection.EXAMS))
            Box(Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) {
                XxtTodoCard(feed.state, { vm.navigate("xxt-works") }, { vm.navigate("xxt-exams") }, feed.refresh)
            }
        }
        item("entries") {
            AhutCard(backdrop) {
                XxtSectionTitle("功能")
                listOf(
                    "课程" to "xxt-courses", "自动刷课" to "xxt-course-chapters", "签到" to "xxt-activities",
                    "作业" to "xxt-works", "考试" to "xxt-exams", "课程通知" to "xxt-notices", "收件箱" to "xxt-inbox",
                    "讨论" to "xxt-discussion", "收藏" to "xxt-favorites", "签到记录" to "xxt-sign-history",
                    "好友" to "xxt-friends", "预设位置与图片" to "xxt-presets", "自动签到" to "xxt-auto-sign",
                ).chunked(3).forEach { row ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        row.forEach { (label, route) -> XxtMiniButton(backdrop, label, { vm.navigate(route) }) }
                    }
                }
            }
        }
    }
}

// ── 登录 ──

@Composable
fun XxtLoginScreen(vm: AppViewModel) {
    val prefs = vm.core.prefs
    val xxt = vm.core.xxtApi
    val scope = rememberCoroutineScope()
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val accounts = remember { mutableStateOf(XxtLocalStore.list(prefs)) }
    val message = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val captcha = remember { mutableStateOf<XxtApi.XxtCaptchaData?>(null) }
    val captchaCtx = remember { mutableStateOf(Triple("", "", "")) }
    val captchaError = remember { mutableStateOf("") }
    val captchaBusy = remember { mutableStateOf(false) }
    val sliderX = remember { mutableStateOf(0f) }
    val submit: () -> Unit = {
        if (username.value.isBlank() || password.value.isEmpty()) {
            message.value = "请输入账号和密码"
        } else {
            busy.value = true
            message.value = ""
            scope.launch {
                loginWithCredentials(xxt, prefs, vm, username, password, accounts, message, busy)
                // A refused login may bring a slider; the next login carries its validate.
                xxt.pendingCaptcha?.let { c ->
                    captcha.value = c
                    captchaCtx.value = Triple(c.key, c.token, c.idv)
                    captchaError.value = ""
                    sliderX.value = 0f
                }
            }
        }
    }
    val captchaReplay = remember { mutableStateOf<(String) -> Unit>({}) }
    captchaReplay.value = { _ -> submit() }
    XxtPage { backdrop ->
        item("form") {
            AhutCard(backdrop) {
                XxtSectionTitle("登录学习通")
                AhutTextField(username.value, { username.value = it }, "手机号 / 学号", enabled = !busy.value)
                Spacer(Modifier.height(8.dp))
                AhutTextField(password.value, { password.value = it }, "学习通密码", secure = true, enabled = !busy.value)
                if (message.value.isNotEmpty()) T(message.value, xxtWarn, 12, modifier = Modifier.padding(top = 6.dp))
                Spacer(Modifier.height(10.dp))
                AhutButton(if (busy.value) "登录中…" else "登录", submit, enabled = !busy.value && captcha.value == null)
            }
        }
        captcha.value?.let { c ->
            item("captcha") {
                AhutCard(backdrop) {
                    XxtSectionTitle("安全验证")
                    T("拖动滑块，使拼图块对准缺口", xxtTextHelper, 12)
                    decodeDataUri(c.background)?.let { Image(it, "验证码", Modifier.fillMaxWidth().height(140.dp)) }
                    Slider(sliderX.value, { sliderX.value = it }, valueRange = 0f..c.width.toFloat())
                    T("位置 ${sliderX.value.toInt()} / ${c.width}", xxtTextHelper, 11)
                    if (captchaError.value.isNotEmpty()) T(captchaError.value, xxtWarn, 12)
                    Spacer(Modifier.height(8.dp))
                    AhutButton(if (captchaBusy.value) "验证中…" else "验证", {
                        captchaBusy.value = true
                        scope.launch {
                            verifyCaptcha(xxt, sliderX.value.toDouble(), c, captchaCtx, captcha, captchaReplay, captchaError, captchaBusy)
                        }
                    }, enabled = !captchaBusy.value)
                    Spacer(Modifier.height(6.dp))
                    XxtMiniButton(backdrop, "换一张", { captcha.value = null; submit() }, enabled = !captchaBusy.value)
                }
            }
        }
    }
}

// ── 签到活动 ──

private fun signLabelOf(type: String) = when (type) {
    "qr" -> "扫码签到"
    "location" -> "位置签到"
    "photo" -> "拍照签到"
    "gesture" -> "手势签到"
    "code" -> "签到码签到"
    else -> "普通签到"
}

private fun timeTextOf(start: Long, end: Long): String {
    val f = SimpleDateFormat("M月d日 HH:mm", Locale.CHINA)
    return if (end > 0) "${f.format(Date(start))} – ${SimpleDateFormat("HH:mm", Locale.CHINA).format(Date(end))}" else f.format(Date(start))
}

@Composable
fun XxtActivitiesScreen(vm: AppViewModel) {
    val xxt = vm.core.xxtApi
    val client = vm.core.apiClient
    val base = vm.core.endpoints.xxtBase
    val scope = rememberCoroutineScope()
    val currentStudentId = remember { mutableStateOf(vm.core.prefs.xxtCurrentAccount) }
    val activities = remember { mutableStateOf<List<XxtApi.XxtActivity>>(emptyList()) }
    val activitiesLoading = remember { mutableStateOf(true) }
    val activitiesError = remember { mutableStateOf<String?>(null) }
    val ipBanNotice = remember { mutableStateOf<String?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val refreshing = remember { mutableStateOf(false) }
    val extraCourses = remember { mutableStateOf<List<XxtExtraCourse>>(emptyList()) }
    val extraInput = remember { mutableStateOf("") }
    val extraError = remember { mutableStateOf<String?>(null) }
    val extraAdding = remember { mutableStateOf(false) }
    // Fetched again each time the list is back on top (a sign-in page over it may have signed one).
    val onTop = vm.overlay == "xxt-activities"
    LaunchedEffect(onTop) {
        if (!onTop) return@LaunchedEffect
        fetchXxtActivities(scope, currentStudentId, activities, activitiesLoading, activitiesError, xxt, ipBanNotice)
        fetchXxtExtra(scope, currentStudentId, extraCourses, client, base)
    }
    val now = System.currentTimeMillis()
    val rows = activities.value.map { a ->
        XxtSignRow(a, XxtSignPhase.resolve(a.status, a.startTime, a.endTime, now), signLabelOf(a.type), a.courseName.ifEmpty { a.name },
            timeTextOf(a.startTime, a.endTime), a.startTime, a.endTime)
    }.sortedWith(compareBy<XxtSignRow> { it.phase != XxtSignPhase.PENDING }.thenByDescending { it.startAt })
    XxtPage { backdrop ->
        item("head") {
            AhutCard(backdrop) {
                XxtSectionTitle("待签到活动")
                if (currentStudentId.value.isEmpty()) T("请先登录学习通", xxtWarn, 12)
                ipBanNotice.value?.let { T(it, xxtWarn, 12) }
                message.value?.let { T(it, xxtAccent, 12) }
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    XxtMiniButton(backdrop, if (refreshing.value) "签到中…" else "一键签到", {
                        refreshing.value = true
                        scope.launch {
                            xxtActivitiesAutoSign(xxt, currentStudentId, message, refreshing, scope, activities, activitiesLoading, activitiesError, ipBanNotice)
                        }
                    }, enabled = !refreshing.value)
                    XxtMiniButton(backdrop, "刷新", {
                        fetchXxtActivities(scope, currentStudentId, activities, activitiesLoading, activitiesError, xxt, ipBanNotice)
                    })
                    XxtMiniButton(backdrop, "签到记录", { vm.navigate("xxt-sign-history") })
                }
            }
        }
        when {
            activitiesLoading.value && rows.isEmpty() -> item("loading") { LoadingCard("正在获取签到活动…") }
            activitiesError.value != null -> item("error") {
                ErrorCard("获取失败", activitiesError.value.orEmpty()) {
                    fetchXxtActivities(scope, currentStudentId, activities, activitiesLoading, activitiesError, xxt, ipBanNotice)
                }
            }
            rows.isEmpty() -> item("empty") { EmptyHintCard("暂无签到活动", "老师发布签到后会出现在这里") }
            else -> itemsIndexed(rows, key = { _, r -> "act-${r.activity.activeId}" }) { _, r ->
                XxtCard(backdrop) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            T(r.activity.name, xxtTextPrimary, 14, FontWeight.Bold)
                            T("${r.courseName} · ${r.signLabel}", xxtTextHelper, 11)
                            T(r.timeText, xxtTextHelper, 11)
                        }
                        T(if (r.activity.signed) "已签到" else r.phase, if (r.activity.signed) palGreen else if (r.phase == XxtSignPhase.PENDING) xxtOrange else xxtTextHelper, 12, FontWeight.Bold)
                    }
                    if (!r.activity.signed && r.phase == XxtSignPhase.PENDING) {
                        Spacer(Modifier.height(8.dp))
                        XxtMiniButton(backdrop, "去签到", { vm.openXxtSign(r.activity) })
                    }
                }
            }
        }
        item("extra") {
            AhutCard(backdrop) {
                XxtSectionTitle("补录课程")
                XxtHint("课程列表里没有的班级，可用老师给的邀请码补录；补录后其签到也会出现在上面。")
                Spacer(Modifier.height(6.dp))
                AhutTextField(extraInput.value, { extraInput.value = it; extraError.value = null }, "课程邀请码")
                extraError.value?.let { T(it, xxtWarn, 12) }
                Spacer(Modifier.height(6.dp))
                XxtMiniButton(backdrop, if (extraAdding.value) "补录中…" else "补录", {
                    if (extraInput.value.isBlank()) {
                        extraError.value = "请输入课程邀请码"
                    } else {
                        extraAdding.value = true
                        scope.launch {
                            xxtActivitiesAddExtra(client, base, extraInput.value, currentStudentId, extraInput, scope, extraCourses, activities,
                                activitiesLoading, activitiesError, xxt, ipBanNotice, extraError, extraAdding)
                        }
                    }
                }, enabled = !extraAdding.value)
                extraCourses.value.forEach { c ->
                    Row(Modifier.fillMaxWidth().padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        T(c.courseName, xxtTextPrimary, 13, modifier = Modifier.weight(1f))
                        T("移除", xxtWarn, 12, modifier = Modifier.clickable {
                            scope.launch { xxtActivitiesRemoveExtra(client, base, c.id, currentStudentId, scope, extraCourses) }
                        })
                    }
                }
            }
        }
    }
}

// ── 签到 ──

@Composable
fun XxtSignScreen(vm: AppViewModel) {
    val activity = vm.xxtSignTarget
    val xxt = vm.core.xxtApi
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val scanning = remember { mutableStateOf(false) }
    val qrText = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val lat = remember { mutableStateOf("") }
    val lng = remember { mutableStateOf("") }
    val address = remember { mutableStateOf("") }
    val photoBase64 = remember { mutableStateOf("") }
    val presetAddresses = remember { mutableStateOf<List<XxtApi.XxtPresetAddress>>(emptyList()) }
    val presetPictures = remember { mutableStateOf<List<XxtApi.XxtPresetPicture>>(emptyList()) }
    val resultOk = remember { mutableStateOf<Boolean?>(null) }
    val resultMsg = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { loadPresets(scope, xxt, presetAddresses, presetPictures) }
    if (activity == null) {
        GlassScreen { backdrop -> Column { `ComposableSingletons$XxtScreensKt`.`lambda$1331998373`(backdrop) } }
        return
    }
    val run: (suspend () -> XxtApi.XxtResult) -> Unit = { call ->
        busy.value = true
        scope.launch {
            val r = call()
            resultOk.value = r.success
            resultMsg.value = r.message ?: if (r.success) "签到成功" else "签到失败"
            busy.value = false
        }
    }
    val signQr: (String) -> Unit = { raw ->
        val (activeId, enc) = parseXxtQr(raw)
        if (enc.isEmpty() || (activeId.isNotEmpty() && activeId != activity.activeId)) {
            resultOk.value = false
            resultMsg.value = if (enc.isEmpty()) "没有识别到签到二维码内容" else "二维码不属于这个签到活动"
        } else run { xxt.signQr(activity.activeId, enc) }
    }
    if (scanning.value) {
        XxtScanScreen(onResult = { text -> scanning.value = false; qrText.value = text; signQr(text) }, onClose = { scanning.value = false })
        return
    }
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val b64 = uri?.let { readImageBase64(context, it) } ?: return@rememberLauncherForActivityResult
        scope.launch { uploadPresetPicture(xxt, b64, presetPictures, photoBase64, resultOk, resultMsg) }
    }
    XxtPage { backdrop ->
        item("activity") {
            AhutCard(backdrop) {
                T(activity.name, xxtTextPrimary, 16, FontWeight.Bold)
                T("${activity.courseName} · ${signLabelOf(activity.type)}", xxtTextHelper, 12)
                T(timeTextOf(activity.startTime, activity.endTime), xxtTextHelper, 12)
            }
        }
        item("action") {
            AhutCard(backdrop) {
                when (activity.type) {
                    "qr" -> {
                        XxtSectionTitle("扫码签到")
                        AhutButton("扫描二维码", { scanning.value = true }, enabled = !busy.value)
                        Spacer(Modifier.height(8.dp))
                        AhutTextField(qrText.value, { qrText.value = it }, "或粘贴二维码内容")
                        Spacer(Modifier.height(6.dp))
                        XxtMiniButton(backdrop, "用粘贴的内容签到", { signQr(qrText.value) }, enabled = !busy.value && qrText.value.isNotBlank())
                    }
                    "location" -> {
                        XxtSectionTitle("位置签到")
                        presetAddresses.value.forEach { a ->
                            T("${a.title}（${a.latitude}, ${a.longitude}）", xxtAccent, 13, modifier = Modifier.clickable {
                                lat.value = a.latitude.toString(); lng.value = a.longitude.toString(); address.value = a.text.ifEmpty { a.title }
                            }.padding(vertical = 4.dp))
                        }
                        AhutTextField(lat.value, { lat.value = it }, "纬度")
                        Spacer(Modifier.height(6.dp))
                        AhutTextField(lng.value, { lng.value = it }, "经度")
                        Spacer(Modifier.height(6.dp))
                        AhutTextField(address.value, { address.value = it }, "地址描述")
                        Spacer(Modifier.height(8.dp))
                        AhutButton("位置签到", {
                            val la = lat.value.trim().toDoubleOrNull()
                            val lo = lng.value.trim().toDoubleOrNull()
                            if (la == null || lo == null) { resultOk.value = false; resultMsg.value = "请填写有效的经纬度" }
                            else run { xxt.signLocation(activity, la, lo, address.value.trim()) }
                        }, enabled = !busy.value)
                    }
                    "photo" -> {
                        XxtSectionTitle("拍照签到")
                        presetPictures.value.forEach { p ->
                            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clickable { photoBase64.value = p.data }.padding(vertical = 4.dp)) {
                                decodeDataUri(p.data)?.let { Image(it, null, Modifier.size(40.dp).clip(RoundedCornerShape(8.dp))); Spacer(Modifier.width(8.dp)) }
                                T(p.title.ifEmpty { p.id } + if (photoBase64.value == p.data) "（已选）" else "", xxtTextPrimary, 13)
                            }
                        }
                        XxtMiniButton(backdrop, "上传照片", { pickPhoto.launch("image/*") })
                        Spacer(Modifier.height(8.dp))
                        AhutButton("拍照签到", {
                            if (photoBase64.value.isEmpty()) { resultOk.value = false; resultMsg.value = "请先选择照片" }
                            else run { xxt.signPhoto(activity, photoBase64.value) }
                        }, enabled = !busy.value)
                    }
                    "gesture", "code" -> {
                        XxtSectionTitle(if (activity.type == "gesture") "手势签到" else "签到码签到")
                        AhutTextField(code.value, { code.value = it }, if (activity.type == "gesture") "手势对应的数字，如 14789" else "签到码")
                        Spacer(Modifier.height(8.dp))
                        AhutButton(signLabelOf(activity.type), {
                            if (code.value.isBlank()) { resultOk.value = false; resultMsg.value = "请输入签到码" }
                            else run { xxt.signCode(activity, code.value.trim()) }
                        }, enabled = !busy.value)
                    }
                    else -> {
                        XxtSectionTitle("普通签到")
                        AhutButton(if (busy.value) "签到中…" else "立即签到", { run { xxt.signNormal(activity) } }, enabled = !busy.value)
                    }
                }
                resultOk.value?.let { ok ->
                    Spacer(Modifier.height(8.dp))
                    T(resultMsg.value, if (ok) palGreen else xxtWarn, 13, FontWeight.Bold)
                }
            }
        }
    }
}

// ── 课程通知 ──

@Composable
fun XxtNoticesScreen(vm: AppViewModel) {
    val xxt = vm.core.xxtApi
    val notices = remember { mutableStateOf<List<XxtApi.XxtNotice>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        val r = xxt.getCourseNotices()
        notices.value = r.items.sortedWith(compareByDescending<XxtApi.XxtNotice> { it.top }.thenByDescending { it.sendTime })
        error.value = r.error
    }
    XxtPage { backdrop ->
        val list = notices.value
        when {
            list == null -> item("loading") { LoadingCard("正在获取通知…") }
            error.value != null -> item("error") { ErrorCard("获取失败", error.value.orEmpty()) }
            list.isEmpty() -> item("empty") { EmptyHintCard("暂无课程通知") }
            else -> xxtNoticeItems(list, backdrop)
        }
    }
}

// ── 好友 ──

@Composable
fun XxtFriendsScreen(vm: AppViewModel) {
    val api = vm.core.xxtApi
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(true) }
    val shareCode = remember { mutableStateOf("") }
    val friends = remember { mutableStateOf<List<XxtApi.XxtFriend>>(emptyList()) }
    val addCode = remember { mutableStateOf("") }
    val resolvedName = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { loadFriends(scope, loading, api, shareCode, friends) }
    XxtPage { backdrop ->
        item("code") {
            AhutCard(backdrop) {
                XxtSectionTitle("我的好友码")
                T(shareCode.value.ifEmpty { "—" }, xxtAccent, 22, FontWeight.Bold)
                XxtHint("把好友码发给同学，对方添加后即可互相代签。")
                Spacer(Modifier.height(10.dp))
                AhutTextField(addCode.value, { addCode.value = it }, "输入同学的好友码")
                if (message.value.isNotEmpty()) T(message.value, xxtAccent, 12, modifier = Modifier.padding(top = 6.dp))
                Spacer(Modifier.height(8.dp))
                AhutButton(if (busy.value) "添加中…" else "添加好友", {
                    if (addCode.value.isBlank()) {
                        message.value = "请输入好友码"
                    } else {
                        busy.value = true
                        scope.launch { addFriendAction(api, addCode, message, resolvedName, scope, loading, shareCode, friends, busy) }
                    }
                }, enabled = !busy.value)
            }
        }
        when {
            loading.value && friends.value.isEmpty() -> item("loading") { LoadingCard("正在获取好友…") }
            friends.value.isEmpty() -> item("empty") { EmptyHintCard("还没有好友") }
            else -> itemsIndexed(friends.value, key = { _, f -> "friend-${f.studentId}" }) { _, f ->
                XxtCard(backdrop) { FriendActionsContent(scope, api, f, message, friends) }
            }
        }
        item("hint", content = `ComposableSingletons$XxtScreensKt`.`lambda$557564187`)
    }
}

// ── 预设位置与图片 ──

@Composable
fun XxtPresetsScreen(vm: AppViewModel) {
    val xxt = vm.core.xxtApi
    val client = vm.core.apiClient
    val base = vm.core.endpoints.xxtBase
    val sid = vm.core.prefs.xxtCurrentAccount
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val loading = remember { mutableStateOf(true) }
    val presets = remember { mutableStateOf(XxtApi.XxtPresets()) }
    val message = remember { mutableStateOf("") }
    val title = remember { mutableStateOf("") }
    val text = remember { mutableStateOf("") }
    val lat = remember { mutableStateOf("") }
    val lng = remember { mutableStateOf("") }
    LaunchedEffect(Unit) { xxtPresetsScreenLoad(scope, loading, xxt, presets, message) }
    val pickPicture = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val b64 = uri?.let { readImageBase64(context, it) } ?: return@rememberLauncherForActivityResult
        scope.launch {
            val r = xxt.addPresetPicture("预设图片 ${System.currentTimeMillis() % 10000}", b64)
            message.value = r.message ?: if (r.success) "图片已上传" else "上传失败"
            if (r.success) loadPresets(scope, loading, xxt, presets, message)
        }
    }
    XxtPage { backdrop ->
        item("add") {
            AhutCard(backdrop) {
                XxtSectionTitle("添加位置预设")
                AhutTextField(title.value, { title.value = it }, "名称，如 第一教学楼")
                Spacer(Modifier.height(6.dp))
                AhutTextField(text.value, { text.value = it }, "地址描述（可空）")
                Spacer(Modifier.height(6.dp))
                AhutTextField(lat.value, { lat.value = it }, "纬度")
                Spacer(Modifier.height(6.dp))
                AhutTextField(lng.value, { lng.value = it }, "经度")
                if (message.value.isNotEmpty()) T(message.value, xxtAccent, 12, modifier = Modifier.padding(top = 6.dp))
                Spacer(Modifier.height(8.dp))
                AhutButton("添加", {
                    val la = lat.value.trim().toDoubleOrNull()
                    val lo = lng.value.trim().toDoubleOrNull()
                    when {
                        title.value.isBlank() -> message.value = "请填写名称"
                        la == null || lo == null -> message.value = "请填写有效的经纬度"
                        else -> addPreset(scope, xxt, la, lo, title, text, message, lat, lng, loading, presets)
                    }
                })
            }
        }
        item("addr-title", content = `ComposableSingletons$XxtScreensKt`.`lambda$-2074006017`)
        if (presets.value.addresses.isEmpty()) item("addr-empty") { EmptyHintCard("还没有位置预设") }
        itemsIndexed(presets.value.addresses, key = { _, a -> "addr-${a.id}" }) { i, _ ->
            PresetAddressItem(i, presets.value.addresses, backdrop, scope, client, base, sid, xxt, loading, presets, message)
        }
        item("pic-title", content = `ComposableSingletons$XxtScreensKt`.`lambda$563955038`)
        item("pic-add") { Box(Modifier.padding(horizontal = 20.dp)) { XxtMiniButton(backdrop, "上传图片", { pickPicture.launch("image/*") }) } }
        if (presets.value.pictures.isEmpty()) item("pic-empty") { EmptyHintCard("还没有图片预设") }
        itemsIndexed(presets.value.pictures, key = { _, p -> "pic-${p.id}" }) { i, _ ->
            PresetPictureItem(i, presets.value.pictures, backdrop, scope, xxt, loading, presets, message)
        }
    }
}

// ── 自动签到 ──

private const val KEY_AUTOSIGN_LOCK = "xxt_autosign_lock_pwd"

private val AUTO_SIGN_TYPES = listOf("normal" to "普通", "location" to "位置", "photo" to "拍照")

@Composable
fun XxtAutoSignScreen(vm: AppViewModel) {
    val api = vm.core.xxtApi
    val prefs = vm.core.prefs
    val scope = rememberCoroutineScope()
    val lockPassword = remember { mutableStateOf(prefs.getString(KEY_AUTOSIGN_LOCK).orEmpty()) }
    val config = remember { mutableStateOf<JSONObject?>(null) }
    val configLoading = remember { mutableStateOf(true) }
    val configLoadFailed = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { loadXxtAutoSignConfig(scope, configLoading, api, lockPassword, config, message, configLoadFailed) }
    XxtPage { backdrop ->
        item("lock") {
            AhutCard(backdrop) {
                XxtSectionTitle("锁定密码")
                XxtHint("首次保存时设定；之后读取、修改、重置今日都需要它。")
                Spacer(Modifier.height(6.dp))
                AhutTextField(lockPassword.value, { lockPassword.value = it }, "锁定密码", secure = true)
                Spacer(Modifier.height(6.dp))
                XxtMiniButton(backdrop, "读取配置", {
                    prefs.putString(KEY_AUTOSIGN_LOCK, lockPassword.value)
                    loadXxtAutoSignConfig(scope, configLoading, api, lockPassword, config, message, configLoadFailed)
                })
            }
        }
        item("config") {
            AhutCard(backdrop) {
                val c = config.value
                when {
                    configLoading.value -> `ComposableSingletons$XxtScreensKt`.`lambda$1132667803`()
                    c == null -> T(message.value ?: "无法读取配置", xxtWarn, 12)
                    else -> {
                        val enabled = c.optBoolean("enabled")
                        val types = (0 until (c.optJSONArray("types")?.length() ?: 0)).map { c.optJSONArray("types")!!.optString(it) }.toSet()
                        XxtSectionTitle("自动签到")
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            T("启用", xxtTextPrimary, 14, modifier = Modifier.weight(1f).clickable { config.value = JSONObject(c.toString()).put("enabled", !enabled) })
                            AhutToggle(enabled, { on -> config.value = JSONObject(c.toString()).put("enabled", on) })
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            AUTO_SIGN_TYPES.forEach { (t, label) ->
                                ActionChip(label, t in types) {
                                    config.value = JSONObject(c.toString()).put("types", JSONArray((if (t in types) types - t else types + t).toList()))
                                }
                            }
                        }
                        Spacer(Modifier.height(6.dp))
                        T(if (c.optBoolean("executedToday")) "今日已执行" else "今日未执行", if (c.optBoolean("executedToday")) palGreen else xxtTextHelper, 12)
                        message.value?.let { T(it, xxtAccent, 12) }
                        Spacer(Modifier.height(8.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            XxtMiniButton(backdrop, "保存", {
                                saving.value = true
                                scope.launch {
                                    prefs.putString(KEY_AUTOSIGN_LOCK, lockPassword.value)
                                    val r = api.saveAutoSignConfig(c, lockPassword.value)
                                    message.value = r.message?.takeIf { it.isNotEmpty() } ?: if (r.success) "已保存" else "保存失败"
                                    if (r.success) loadXxtAutoSignConfig(scope, configLoading, api, lockPassword, config, message, configLoadFailed)
                                    saving.value = false
                                }
                            }, enabled = !saving.value)
                            XxtMiniButton(backdrop, "重置今日", {
                                saving.value = true
                                scope.launch { xxtAutoSignResetAndReload(api, lockPassword, message, scope, configLoading, config, configLoadFailed, saving) }
                            }, enabled = !saving.value)
                        }
                    }
                }
            }
        }
        item("pool", content = { AhutCard(backdrop) { `ComposableSingletons$XxtScreensKt`.`lambda$-605512312`() } })
    }
}

// ── 旧版作业 / 考试卡片所需 ──

internal class ShowWorkDetail(private val work: XxtApi.XxtWork, private val vm: AppViewModel) : () -> Unit {
    override fun invoke() {
        if (work.taskrefId.isNotEmpty()) vm.openXxtWork(work.taskrefId, work.workName)
    }
}

@Composable
internal fun XxtExamCardContent(exam: XxtApi.XxtExam, vm: AppViewModel, color: Long) {
    T(exam.title.ifEmpty { "未命名考试" }, xxtTextPrimary, 14, FontWeight.Bold)
    T(exam.courseName, xxtTextHelper, 11)
    T(listOf(exam.startTime, exam.endTime).filter { it.isNotEmpty() }.joinToString(" – "), xxtTextHelper, 11)
    T(exam.status, Color(color), 11, FontWeight.Bold, Modifier.clickable { vm.openXxtExam(exam.id, exam.title) })
}

