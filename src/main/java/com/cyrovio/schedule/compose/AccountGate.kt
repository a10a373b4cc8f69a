/*
 * Builds the account screen, where a student signs into the academic system, and adds two optional
 * bindings below the login card. AccountGateScreen holds the form state and passes submission to
 * submitLogin. submitLogin checks the input locally, then calls JwApi.login in a coroutine. On
 * success it saves the credentials, notifies the view model, starts a forced sync and closes the
 * gate. DormBindingSection logs into the life-service API and switches to a captcha after a
 * failure, then stores the chosen campus, building and room as JSON under KEY_DORM_BINDING.
 * XxtBindingSection logs into the xxt API and stores a session, a profile and a course cache
 * through XxtLocalStore.
 */
package com.cyrovio.schedule.compose

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.ui.AhutTokens
import com.cyrovio.schedule.compose.uikit.DsIcon
import com.cyrovio.schedule.compose.uikit.DsIconImage
import com.cyrovio.schedule.core.data.JwApi
import com.cyrovio.schedule.core.data.LifeServiceApi
import com.cyrovio.schedule.core.model.User
import com.cyrovio.schedule.core.network.ApiException
import com.kyant.backdrop.Backdrop
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** 云杰校园宿舍绑定在偏好中的键。 */
private const val KEY_DORM_BINDING = "dorm_electricity_binding"

/**
 * 登录 / 绑定账号页：学号 + 双密码（任选其一），提交后走 [JwApi.login]，
 * 成功写入账号并触发教务自动同步；下方附云杰校园与学习通绑定。
 */
@Composable
fun AccountGateScreen(vm: AppViewModel) {
    val prefs = vm.core.prefs
    val api = vm.core.jwApi
    val scope = rememberCoroutineScope()

    // Computed once, because remember has no key. The title and top-right label reflect whether an
    // account was stored when the screen first appeared. A null account or an empty string both
    // count as not logged in.
    val loggedIn = remember { api.loadAccount()?.account.orEmpty().isNotEmpty() }
    // Prefills the student number from the saved account. An empty string is used when nothing is
    // stored.
    var account by remember { mutableStateOf(api.loadAccount()?.account ?: "") }
    // While true, every field and the login button are disabled. submitLogin sets it before
    // launching its request and clears it in its finally block.
    var logging by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf("") }
    var pwdJwc by remember { mutableStateOf("") }
    var pwdCas by remember { mutableStateOf("") }
    var showJwc by remember { mutableStateOf(false) }
    var showCas by remember { mutableStateOf(false) }
    // Passed as-is into submitLogin. There, DIRECT additionally requires the academic-affairs
    // password; other modes accept either password.
    var mode by remember { mutableStateOf(JwApi.LoginMode.AUTO) }
    // The backdrop supplied here is threaded into both binding sections, which use it for the
    // building dropdown.
    GlassScreen { backdrop ->
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // 顶部：标题居中 + 右侧圆角关闭。
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(top = 14.dp, bottom = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                AhutText(
                    text = if (loggedIn) "登录" else "绑定账号",
                    color = palTextPrimary,
                    size = 22,
                    weight = FontWeight.ExtraBold,
                )
                // Both labels call dismissAccountGate; only the wording differs. Clip comes before
                // clickable so the ripple takes the pill shape. The inner padding sits after
                // clickable, so it enlarges the tap target.
                AhutText(
                    text = if (loggedIn) "关闭" else "跳过",
                    color = palAccent,
                    size = 13,
                    weight = FontWeight.Bold,
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .padding(end = 16.dp)
                        .clip(RoundedCornerShape(50))
                        .clickable { vm.dismissAccountGate() }
                        .padding(horizontal = 16.dp, vertical = 6.dp),
                )
            }
            // 整页可上下滑动（登录卡 + 云杰/学习通绑定同页），底部留 28dp。
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = 28.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // 教务登录卡。
                AhutCard(
                    backdrop = backdrop,
                ) {
                    AhutTextField(value = account, onValueChange = { account = it }, placeholder = "请输入学号", label = "学号", enabled = !logging)
                    Spacer(Modifier.height(10.dp))
                    // Either this password or the one below is enough. The toggle flips showJwc,
                    // and the field masks its text while showJwc is false.
                    AhutTextField(value = pwdJwc, onValueChange = { pwdJwc = it }, placeholder = "请输入教务处登录密码", label = "教务处登录密码（两个密码任选其一）", password = !showJwc, enabled = !logging, trailing = { PwdToggle(showJwc) { showJwc = !showJwc } })
                    Spacer(Modifier.height(10.dp))
                    AhutTextField(value = pwdCas, onValueChange = { pwdCas = it }, placeholder = "请输入你的掌上安工大密码", label = "智慧校园密码", password = !showCas, enabled = !logging, trailing = { PwdToggle(showCas) { showCas = !showCas } })
                    Spacer(Modifier.height(6.dp))

                    // The error line takes space only when non-empty. submitLogin clears it
                    // through setErr("") before each request.
                    if (err.isNotEmpty()) {
                        Spacer(Modifier.height(8.dp))
                        AhutText(err, color = palDanger, size = 12)
                    }
                    Spacer(Modifier.height(14.dp))
                    // The current field values are read at click time. The two lambdas let
                    // submitLogin write err and logging back into this screen's state.
                    AhutButton(
                        text = if (logging) "登录中…" else "登录",
                        onClick = { submitLogin(scope, account, { err = it }, pwdJwc, pwdCas, mode, { logging = it }, api, vm) },
                        variant = AhutButtonVariant.Primary,
                        enabled = !logging,
                    )

                    Spacer(Modifier.height(10.dp))
                    // A 1dp rule separating the academic login from the two binding sections.
                    Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(AhutTokens.divider))
                    Spacer(Modifier.height(4.dp))

                    // 云杰校园绑定。
                    DormBindingSection(vm, backdrop, expandedInit = vm.accountGateSection == "dorm")

                    // 学习通绑定。
                    XxtBindingSection(vm, backdrop, expandedInit = vm.accountGateSection == "xxt")
                }
            }
        }
    }
}

/**
 * A small pill text button for show/hide. The caller owns the boolean and flips it in onToggle.
 */
@Composable
private fun PwdToggle(shown: Boolean, onToggle: () -> Unit) {
    AhutText(
        text = if (shown) "隐藏" else "显示",
        color = palAccent,
        size = 12,
        weight = FontWeight.Bold,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .clickable(onClick = onToggle)
            .padding(horizontal = 10.dp, vertical = 6.dp),
    )
}

/** 折叠标题条（统一的绑定分区样式）。 */
@Composable
private fun BindingToggle(title: String, optional: Boolean, expanded: Boolean, icon: DsIcon, onClick: () -> Unit) {
    // The whole row is one tap target. The title takes the remaining width, so the badge and
    // chevron stay pinned at the end, and the chevron follows expanded.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DsIconImage(icon, 18.dp, tint = palTextBody)
        Spacer(Modifier.width(10.dp))
        AhutText(title, color = palTextPrimary, size = 14, weight = FontWeight.Bold, modifier = Modifier.weight(1f))
        // The badge appears only when optional is set; both callers in this screen pass true.
        if (optional) {
            AhutText(
                "可选", color = palTextHelper, size = 11,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(AhutTokens.surfaceAt(0.45f))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
            )
        }
        Spacer(Modifier.width(8.dp))
        DsIconImage(if (expanded) DsIcon.ChevronUp else DsIcon.ChevronDown, 16.dp, tint = palTextHelper)
    }
}

/** 云杰校园绑定：校码 / 密码 + 验证码登录，再选校区→楼栋→房间保存。 */
@Composable
private fun DormBindingSection(model: AppViewModel, backdrop: Backdrop, expandedInit: Boolean) {
    val prefs = model.core.prefs
    val api = model.core.lifeServiceApi
    val scope = rememberCoroutineScope()
    var expanded by remember { mutableStateOf(expandedInit) }
    // Chooses between the login form and the room picker. It is read from the API at first
    // composition, rechecked on every expand, and set true after a successful login.
    var hasCookie by remember { mutableStateOf(api.hasLifeCookie()) }
    // Defaults to the academic account, so a student who already logged in above need not retype
    // the number.
    var studentNo by remember { mutableStateOf(model.core.jwApi.loadAccount()?.account ?: "") }
    var pwd by remember { mutableStateOf("") }
    var showPwd by remember { mutableStateOf(false) }
    var logging by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // Holds the data-URL string from fetchLifeCaptcha. While it is empty, no captcha row is shown
    // and the plain login call is used.
    var captcha by remember { mutableStateOf("") }
    var captchaInput by remember { mutableStateOf("") }
    // The default campus matches the value the first campus chip selects.
    var campus by remember { mutableStateOf("NewS") }
    var buildings by remember { mutableStateOf<List<LifeServiceApi.Building>>(emptyList()) }
    var selectedBuilding by remember { mutableStateOf<LifeServiceApi.Building?>(null) }
    var room by remember { mutableStateOf("") }
    // Any string stored under the key counts as bound, even one that later fails to parse.
    var bound by remember { mutableStateOf(prefs.getString(KEY_DORM_BINDING) != null) }

    // 异步加载指定校区的楼栋；失败时写入错误提示。
    fun loadBuildings(c: String) {
        scope.launch {
            try {
                buildings = api.fetchBuildings(c)
            } catch (e: Exception) {
                error = (e as? ApiException)?.message ?: ("获取楼栋失败：" + e.message)
            }
        }
    }

    // Runs once when the section enters composition. runCatching swallows malformed JSON, so a
    // corrupt binding leaves the defaults in place. Only campus and room are restored, so a
    // building must be picked again before saving is enabled.
    LaunchedEffect(Unit) {
        // 已保存绑定恢复校区 + 房间；有 Cookie 时加载楼栋。
        runCatching {
            prefs.getString(KEY_DORM_BINDING)?.let {
                val o = JSONObject(it)
                campus = o.optString("campus").ifEmpty { "NewS" }
                room = o.optString("room")
            }
        }
        // This runs after the restore in the same coroutine, so buildings load for the saved
        // campus rather than the default.
        if (api.hasLifeCookie()) {
            loadBuildings(campus)
        }
    }

    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Collapsing only hides the content. Expanding rechecks the cookie, because it may have
        // changed since first composition, and reloads buildings for the current campus when the
        // cookie is present.
        BindingToggle("云杰校园绑定" + if (bound) "（已保存）" else "", optional = true, expanded = expanded, icon = DsIcon.School) {
            if (expanded) {
                expanded = false
            } else {
                hasCookie = api.hasLifeCookie()
                expanded = true
                if (hasCookie) {
                    loadBuildings(campus)
                }
            }
        }
        // This block and the picker below are mutually exclusive on hasCookie, so only one of them
        // shows when expanded.
        if (expanded && !hasCookie) {
            AhutText("两个校码、两个密码任选其一即可", color = palTextHelper, size = 12)
            Spacer(Modifier.height(8.dp))
            AhutTextField(value = studentNo, onValueChange = { studentNo = it }, placeholder = "学号", label = "校码 / 学号", enabled = !logging)
            Spacer(Modifier.height(8.dp))
            AhutTextField(value = pwd, onValueChange = { pwd = it }, placeholder = "身份证号后六位", label = "校码 / 密码", password = !showPwd, enabled = !logging, trailing = { PwdToggle(showPwd) { showPwd = !showPwd } })
            // Keyed on captcha, so decoding runs only when a new captcha string arrives. A null
            // result, from empty or undecodable data, hides the whole captcha row.
            val bmp = remember(captcha) { decodeCaptcha(captcha) }
            if (bmp != null) {
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Image(
                        bitmap = bmp, contentDescription = "验证码",
                        modifier = Modifier.height(40.dp).clip(RoundedCornerShape(8.dp)).clickable {
                            // A tap fetches a fresh image. A failed fetch is ignored and keeps the
                            // old image.
                            scope.launch { runCatching { api.fetchLifeCaptcha() }.onSuccess { captcha = it } }
                        },
                    )
                    Spacer(Modifier.width(8.dp))
                    AhutTextField(value = captchaInput, onValueChange = { captchaInput = it }, placeholder = "验证码（点击图片刷新）", enabled = !logging, modifier = Modifier.weight(1f))
                }
            }
            if (error.isNotEmpty()) {
                Spacer(Modifier.height(6.dp)); AhutText(error, color = palDanger, size = 12)
            }
            Spacer(Modifier.height(10.dp))
            // The button needs a non-blank number and a non-empty password. The captcha input is
            // not checked, so an empty code can be sent.
            AhutButton(
                text = if (logging) "登录中…" else "登录云杰校园",
                onClick = {
                    logging = true; error = ""
                    scope.launch {
                        try {
                            // With a captcha image shown the code goes along. A rejection throws, and the
                            // catch fetches a new captcha, so the next attempt never reuses the old image.
                            if (captcha.isEmpty()) api.login(studentNo, pwd) else api.loginWithCaptcha(studentNo, pwd, captchaInput)
                            // Setting hasCookie swaps the form for the picker on the next
                            // recomposition. Buildings then load for whichever campus is selected.
                            hasCookie = true; loadBuildings(campus)
                        } catch (e: Exception) { error = "登录失败：" + e.message; runCatching { api.fetchLifeCaptcha() }.onSuccess { captcha = it } }
                        finally { logging = false }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !logging && studentNo.isNotBlank() && pwd.isNotEmpty(),
            )
        }
        if (expanded && hasCookie) {
            // 校区切换 + 楼栋 + 房间。
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The selection is cleared on a campus switch because building ids come from the
                // previous campus's list. The new list then replaces it asynchronously.
                ActionChip("东校区", active = campus == "NewS") { campus = "NewS"; selectedBuilding = null; loadBuildings("NewS") }
                ActionChip("本部校区", active = campus == "OldS") { campus = "OldS"; selectedBuilding = null; loadBuildings("OldS") }
            }
            Spacer(Modifier.height(8.dp))
            // Options pair id with display name. onChange maps the chosen id back to a Building,
            // and yields null if the id is not in the current list.
            DropdownField(
                backdrop = backdrop,
                label = "楼栋",
                options = buildings.map { it.id to it.name },
                selected = selectedBuilding?.id,
                onChange = { id -> selectedBuilding = buildings.firstOrNull { it.id == id } },
                placeholder = "选择楼栋",
                enabled = true,
            )
            Spacer(Modifier.height(8.dp))
            AhutTextField(value = room, onValueChange = { room = it }, placeholder = "房间号")
            if (error.isNotEmpty()) {
                Spacer(Modifier.height(6.dp)); AhutText(error, color = palDanger, size = 12)
            }
            Spacer(Modifier.height(10.dp))
            AhutButton(
                text = if (bound) "已保存（可更新）" else "保存寝室信息",
                onClick = {
                    val b = selectedBuilding
                    when {
                        // The building is checked before the room, so with neither set the user
                        // sees the building message first.
                        b == null -> error = "请选择楼栋"
                        room.isBlank() -> error = "请填写房间号"
                        else -> {
                            // buildingId falls back to the building name when the id is empty. For
                            // example, room "301" in the selected building on campus NewS stores
                            // those values under campus, buildingId, buildingName and room.
                            prefs.putString(KEY_DORM_BINDING, JSONObject()
                                .put("campus", campus).put("buildingId", b.id.ifEmpty { b.name })
                                .put("buildingName", b.name).put("room", room).toString())
                            bound = true; error = ""
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = selectedBuilding != null && room.isNotBlank(),
            )
        }
    }
}

/** 学习通绑定分区。 */
@Composable
private fun XxtBindingSection(model: AppViewModel, backdrop: Backdrop, expandedInit: Boolean) {
    val prefs = model.core.prefs
    val xxt = model.core.xxtApi
    val scope = rememberCoroutineScope()
    var expanded by remember { mutableStateOf(expandedInit) }
    var account by remember { mutableStateOf("") }
    var pwd by remember { mutableStateOf("") }
    var showPwd by remember { mutableStateOf(false) }
    var logging by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // Counts as bound when XxtLocalStore lists at least one stored entry.
    var bound by remember { mutableStateOf(XxtLocalStore.list(prefs).isNotEmpty()) }

    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        BindingToggle("学习通绑定" + if (bound) "（已绑定）" else "", optional = true, expanded = expanded, icon = DsIcon.BookOpen) {
            expanded = !expanded
        }
        if (expanded) {
            AhutTextField(value = account, onValueChange = { account = it }, placeholder = "手机号 / 学号", enabled = !logging)
            Spacer(Modifier.height(8.dp))
            AhutTextField(value = pwd, onValueChange = { pwd = it }, placeholder = "学习通密码", password = !showPwd, enabled = !logging, trailing = { PwdToggle(showPwd) { showPwd = !showPwd } })
            if (error.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                // The text uses the helper colour while a bind is running and the danger colour
                // otherwise.
                AhutText(error, color = if (logging) palTextHelper else palDanger, size = 12)
            }
            Spacer(Modifier.height(10.dp))
            AhutButton(
                text = if (logging) "绑定中…" else if (bound) "已绑定（可更新）" else "绑定学习通",
                onClick = {
                    if (account.isBlank() || pwd.isBlank()) { error = "请输入账号和密码"; return@AhutButton }
                    logging = true; error = ""
                    scope.launch {
                        try {
                            val u = xxt.login(account, pwd)
                            // Takes the digits after "UID=" or "UID:" in heightLightReason; for
                            // example, "UID: 12345" yields "12345". Without a match it falls back
                            // to courseId, unless that is empty or "0".
                            val uid = Regex("""UID[=:]\s*(\d+)""").find(u.heightLightReason)?.groupValues?.get(1)
                                ?: u.courseId.takeIf { it.isNotEmpty() && it != "0" }
                            // sid keys the session, profile and cache entries. With no uid it
                            // falls back to the current time in milliseconds, so each such login
                            // creates a separate entry.
                            val sid = uid ?: System.currentTimeMillis().toString()
                            // Each cookie is stored as a JSON object with name, value, domain,
                            // path, expires, secure and httpOnly. The whole list becomes one
                            // array.
                            XxtLocalStore.saveSession(prefs, sid, account, org.json.JSONArray(u.cookies.map { JSONObject().put("name", it.name).put("value", it.value).put("domain", it.domain).put("path", it.path).put("expires", it.expires).put("secure", it.secure).put("httpOnly", it.httpOnly) }))
                            // The profile may come back null; the name and avatar are then passed
                            // on as null.
                            val profile = xxt.fetchProfile(u.cookies)
                            XxtLocalStore.setProfile(prefs, sid, name = profile?.name, avatar = profile?.avatar)
                            // Merges the stored list with the profile overrides, each wrapped in a
                            // one-element list.
                            XxtProfileStore.mergeProfiles(prefs, listOf(XxtLocalStore.list(prefs)), listOf(XxtProfileOverrides.listOverrides(prefs)))
                            // Marked bound before the course fetch, so a failing course request
                            // leaves the binding in place.
                            bound = true
                            // 拉取课程缓存（失败不影响绑定）。
                            runCatching { xxt.fetchCourses(u.cookies) }.onSuccess { cs ->
                                XxtLocalStore.setCache(prefs, sid, org.json.JSONArray(cs.map { JSONObject().put("courseId", it.courseId).put("classId", it.classId).put("cpi", it.cpi).put("name", it.name).put("teacher", it.teacher) }))
                                // Records when the courses were checked and how many came back;
                                // six courses store courseCount 6.
                                XxtLocalStore.mergeCurrentPerson(prefs, checkedAt = System.currentTimeMillis(), courseCount = cs.size)
                            }
                        } catch (e: Exception) { error = e.message ?: "绑定失败" }
                        finally { logging = false }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !logging && account.isNotBlank() && pwd.isNotEmpty(),
            )
        }
    }
}

/** 解码 `data:image/png;base64,...` 验证码为 Compose ImageBitmap；失败返回 null。 */
private fun decodeCaptcha(dataUrl: String): ImageBitmap? {
    // Empty input short-circuits to null without attempting a decode.
    if (dataUrl.isEmpty()) return null
    // Keeps the text after the first comma, so the data-URL prefix is dropped. Input without a
    // comma is decoded whole.
    val b64 = dataUrl.substringAfter(',', missingDelimiterValue = dataUrl)
    // Bad base64 and undecodable image bytes both end here as null, which the caller treats as no
    // captcha.
    return runCatching {
        val bytes = Base64.decode(b64, Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size).asImageBitmap()
    }.getOrNull()
}

/** 提交登录：本地校验（学号 + 任一密码），再异步调 [JwApi.login]，成功写账号并同步。 */
private fun submitLogin(
    scope: CoroutineScope,
    account: String,
    setErr: (String) -> Unit,
    pwdJwc: String,
    pwdCas: String,
    mode: JwApi.LoginMode,
    setLogging: (Boolean) -> Unit,
    api: JwApi,
    model: AppViewModel,
) {
    // The account is trimmed here; the passwords are trimmed only when sent and saved.
    val acc = account.trim()
    if (acc.isEmpty()) { setErr("请输入学号"); return }
    // Either password alone passes this check; only both blank is rejected.
    if (pwdJwc.isBlank() && pwdCas.isBlank()) { setErr("请输入密码（教务处登录密码或智慧校园密码均可）"); return }
    // 校内教务处登录必须填教务处登录密码。
    if (mode == JwApi.LoginMode.DIRECT && pwdJwc.isBlank()) { setErr("校内教务处登录需要填写教务处密码"); return }
    // These are set synchronously, before the coroutine starts, so the button disables and the old
    // error clears on the same click.
    setLogging(true); setErr("")
    scope.launch {
        try {
            // Both passwords go through trimmed, along with the mode chosen on the screen.
            val result = api.login(acc, pwdJwc.trim(), pwdCas.trim(), mode)
            if (result.success) {
                // 凭据持久化：教务处密码优先，为空时用智慧校园密码；设备注册沿用同一密码。
                val savedPwd = pwdJwc.trim().ifEmpty { pwdCas.trim() }
                // The chosen password and the trimmed campus password are stored separately.
                api.saveAccount(acc, savedPwd, true, pwdCas.trim())
                // The bound user carries the trimmed account and the saved password; realName is
                // left empty.
                model.onAccountBound(User(studentId = acc, password = savedPwd, realName = ""))
                model.registerDeviceInBackground(acc, savedPwd)
                // Sync starts before the gate closes, forced so a newly bound account syncs at once.
                // The gate is dismissed only on success, so failures keep the form open.
                model.runJwAutoSync(force = true)
                model.dismissAccountGate()
                Unit
            } else if (result.code == "PASSWORD_CHANGE_REQUIRED") {
                // 需先在教务系统（或掌上安工大）修改密码才能登录。
                setErr(result.message + "。请先在教务系统（或掌上安工大）修改密码后再登录")
                Unit
            } else if (result.failKind == JwApi.FailKind.AUTH) {
                // Authentication, network and other failures all show the result message
                // unchanged. The gate stays open for another try.
                setErr(result.message)
                Unit
            } else if (result.failKind == JwApi.FailKind.NETWORK) {
                setErr(result.message)
                Unit
            } else {
                setErr(result.message)
                Unit
            }
        } catch (e: Exception) {
            // Any exception lands here with a prefix, including one thrown by the saving or sync
            // steps after a successful login. The gate then stays open.
            setErr("登录异常：" + e.message)
            Unit
        } finally {
            // Runs after success, failure or exception alike, so the form is always re-enabled.
            setLogging(false)
        }
    }.let { }
}
