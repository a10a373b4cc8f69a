package com.cyrovio.schedule.compose

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.core.data.LifeServiceApi
import com.cyrovio.schedule.core.network.ApiException
import com.cyrovio.schedule.core.storage.AppPreferences
import com.kyant.backdrop.Backdrop
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 「生活」tab：校园支付平台（一卡通、电费、订单、交易明细，需登录）与洗衣机（Token）。
 * 会话过期（10001）时 [withLifeSessionRetry] 用保存的账号密码重新登录一次再查；仍失败则回到登录卡片。
 */
@Composable
fun LifeServicesScreen(vm: AppViewModel) {
    val api = vm.core.lifeServiceApi
    val loggedIn = remember { mutableStateOf(api.hasLifeCookie()) }
    val tab = remember { mutableStateOf(LifeTab.YKT) }
    LaunchedEffect(Unit) { lifeServicesScreenCheckLogin(api, loggedIn) }
    GlassScreen { backdrop ->
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
            AhutSectionTitle("生活服务")
            Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                LifeTab.entries.forEach { t -> ActionChip(t.label, selected = tab.value == t, onClick = { tab.value = t }) }
            }
            val lost = { loggedIn.value = false }
            when {
                tab.value == LifeTab.WASHING -> WashingSection(api, backdrop)
                !loggedIn.value -> LifeLoginCard(api, backdrop) { loggedIn.value = true }
                tab.value == LifeTab.YKT -> YktSection(api, backdrop, lost)
                tab.value == LifeTab.ELECTRIC -> ElectricSection(api, vm.core.prefs, backdrop, lost)
                tab.value == LifeTab.ORDERS -> OrdersSection(api, backdrop, lost)
                else -> TransactionsSection(api, backdrop, lost)
            }
            com.cyrovio.schedule.compose.life2.CampusModuleLinks(vm)
        }
    }
}

/** 调用 [block]；平台答 10001（会话过期）时强制重新登录一次并重试，登录不上就把原错误抛出。 */
internal suspend fun <T> withLifeSessionRetry(api: LifeServiceApi, block: suspend () -> T): T = try {
    block()
} catch (e: ApiException) {
    if (e.status != LifeServiceApi.CODE_UNAUTHORIZED || !api.ensureSession(force = true)) throw e
    block()
}

/** 电费失败的提示：平台的说明原样显示，网络等其他错误加上前缀。 */
internal fun electricityFailureText(api: LifeServiceApi, error: Throwable): String = when (api.electricityFailureOf(error)) {
    LifeServiceApi.ElectricityFailure.ROOM_NOT_FOUND, LifeServiceApi.ElectricityFailure.UNAUTHORIZED -> error.message.orEmpty()
    LifeServiceApi.ElectricityFailure.REQUEST_FAILED ->
        if (error is ApiException) error.message.orEmpty() else "网络异常：${error.message}"
}

/** 取一张新验证码图；取不到时保留原图。 */
internal fun refreshCaptcha(scope: CoroutineScope, api: LifeServiceApi, captchaBitmap: MutableState<ImageBitmap?>) {
    scope.launch {
        val image = mutableStateOf("")
        fetchDormCaptcha(api, image)
        decodeLifeCaptcha(image.value)?.let { captchaBitmap.value = it }
    }
}

private fun decodeLifeCaptcha(dataUrl: String): ImageBitmap? {
    if (dataUrl.isEmpty()) return null
    return runCatching {
        val bytes = Base64.decode(dataUrl.substringAfter(','), Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)!!.asImageBitmap()
    }.getOrNull()
}

@Composable
private fun LifeLoginCard(api: LifeServiceApi, backdrop: Backdrop, onLogged: () -> Unit) {
    val scope = rememberCoroutineScope()
    val account = remember { mutableStateOf(api.lifeAccount) }
    val password = remember { mutableStateOf("") }
    val captchaCode = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val captchaBitmap = remember { mutableStateOf<ImageBitmap?>(null) }
    AhutCard(backdrop) {
        AhutText("登录校园支付平台", size = 15, weight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        AhutTextField(value = account.value, onValueChange = { account.value = it }, label = "账号", placeholder = "学号 / 校码")
        Spacer(Modifier.height(8.dp))
        AhutTextField(value = password.value, onValueChange = { password.value = it }, label = "密码", placeholder = "密码", secure = true)
        captchaBitmap.value?.let { bmp ->
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(bmp, "验证码", Modifier.height(40.dp).clickable { refreshCaptcha(scope, api, captchaBitmap) })
                Spacer(Modifier.width(8.dp))
                AhutTextField(value = captchaCode.value, onValueChange = { captchaCode.value = it }, placeholder = "验证码", modifier = Modifier.weight(1f))
            }
        }
        if (error.value.isNotEmpty()) {
            Spacer(Modifier.height(6.dp)); AhutText(error.value, color = palDanger, size = 12)
        }
        Spacer(Modifier.height(10.dp))
        AhutButton(if (loading.value) "登录中…" else "登录", onClick = {
            if (account.value.isBlank() || password.value.isBlank()) {
                error.value = "请输入账号和密码"
            } else {
                error.value = ""; loading.value = true
                scope.launch { lifeLoginCardSubmit(api, onLogged, captchaCode, account, password, error, scope, captchaBitmap, loading) }
            }
        }, enabled = !loading.value, fullWidth = true)
    }
}

/** 进入分区即查询一次；[fetch] 失败时显示错误，会话重登也失败（10001）时交回登录卡片。 */
@Composable
private fun <T> LifeSection(api: LifeServiceApi, key: Any, onSessionLost: () -> Unit, fetch: suspend () -> T, content: @Composable (T) -> Unit) {
    val data = remember(key) { mutableStateOf<T?>(null) }
    val error = remember(key) { mutableStateOf("") }
    LaunchedEffect(key) {
        try {
            data.value = withLifeSessionRetry(api) { fetch() }
        } catch (e: Exception) {
            error.value = e.message ?: "查询失败"
            if ((e as? ApiException)?.status == LifeServiceApi.CODE_UNAUTHORIZED) onSessionLost()
        }
    }
    val value = data.value
    when {
        error.value.isNotEmpty() -> AhutTipBar(error.value, Modifier.padding(horizontal = 20.dp, vertical = 8.dp), warning = true)
        value == null -> AhutLoadingIndicator()
        else -> content(value)
    }
}

private fun yuan(v: Double) = "¥" + String.format("%.2f", v)

@Composable
private fun YktSection(api: LifeServiceApi, backdrop: Backdrop, lost: () -> Unit) {
    LifeSection(api, "ykt", lost, { yktSectionFetch(api) }) { info ->
        AhutCard(backdrop) {
            AhutText("一卡通余额", color = palTextHelper, size = 12)
            AhutText(yuan(info.balance), size = 26, weight = FontWeight.Bold)
            AhutInfoLine("待领取", yuan(info.ungetBalance))
            AhutInfoLine("姓名", info.name)
            AhutInfoLine("账号", info.account)
        }
    }
}

@Composable
private fun OrdersSection(api: LifeServiceApi, backdrop: Backdrop, lost: () -> Unit) {
    val orderType = remember { mutableStateOf("") }
    LifeSection(api, "orders", lost, { ordersSectionFetch(api, orderType) }) { result ->
        AhutText("共 ${result.total} 笔", color = palTextHelper, size = 12, modifier = Modifier.padding(start = 24.dp, top = 8.dp))
        if (result.items.isEmpty()) AhutEmptyState("暂无订单")
        result.items.forEach { o ->
            AhutCard(backdrop) {
                AhutText(o.feeItemName, size = 14, weight = FontWeight.Bold)
                AhutInfoLine("期间", o.intervalName)
                AhutInfoLine("应交", yuan(o.amt))
                AhutInfoLine("已交", yuan(o.cAmt))
                AhutInfoLine("减免", yuan(o.dAmt))
                AhutInfoLine("待交", yuan(o.lAmt))
            }
        }
    }
}

@Composable
private fun TransactionsSection(api: LifeServiceApi, backdrop: Backdrop, lost: () -> Unit) {
    LifeSection(api, "transactions", lost, { transactionsSectionFetch(api) }) { items ->
        if (items.isEmpty()) AhutEmptyState("暂无交易")
        else AhutCard(backdrop) {
            items.forEach { t ->
                Row(Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        AhutText(t.tradeTitle, size = 14)
                        AhutText(t.orderDate, color = palTextHelper, size = 11)
                    }
                    AhutText(t.tradeAmt2, size = 14, weight = FontWeight.Bold, color = if (t.tradeAmt < 0) palDanger else palAccent)
                }
            }
        }
    }
}

/** 保存的房间绑定（campus|buildingId|buildingName|room），没有或损坏时为 null。 */
private fun loadDormBinding(prefs: AppPreferences): DormBinding? =
    prefs.getString("life_room_binding")?.split("|")?.takeIf { it.size == 4 }?.let { DormBinding(it[0], it[1], it[2], it[3]) }

@Composable
private fun ElectricSection(api: LifeServiceApi, prefs: AppPreferences, backdrop: Backdrop, lost: () -> Unit) {
    val scope = rememberCoroutineScope()
    val binding = remember { mutableStateOf(loadDormBinding(prefs)) }
    val campus = remember { mutableStateOf(binding.value?.campus ?: "NewS") }
    val room = remember { mutableStateOf(binding.value?.room ?: "") }
    val buildings = remember { mutableStateOf<List<LifeServiceApi.Building>>(emptyList()) }
    val building = remember { mutableStateOf(binding.value?.let { LifeServiceApi.Building(it.buildingId, it.buildingName) }) }
    val error = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val editMode = remember { mutableStateOf(binding.value == null) }
    val roomInfo = remember { mutableStateOf<LifeServiceApi.ElectricityInfo?>(null) }
    val acInfo = remember { mutableStateOf<LifeServiceApi.ElectricityInfo?>(null) }
    fun query(target: LifeServiceApi.Building) {
        error.value = ""; loading.value = true
        val nb = DormBinding(campus.value, target.id, target.name, room.value.trim())
        scope.launch { refreshElectricity(api, lost, prefs, nb, target, campus, room, error, loading, binding, editMode, roomInfo, acInfo) }
    }
    LaunchedEffect(campus.value) {
        runCatching { withLifeSessionRetry(api) { fetchBuildingList(api, campus.value, false) } }
            .onSuccess { buildings.value = it }.onFailure { error.value = it.message ?: "获取楼栋失败" }
    }
    LaunchedEffect(Unit) { building.value?.takeIf { !editMode.value }?.let { query(it) } }
    AhutCard(backdrop) {
        if (editMode.value) {
            AhutSegmented(listOf("东校区", "本部校区"), if (campus.value == "NewS") 0 else 1, onSelect = {
                campus.value = if (it == 0) "NewS" else "OldS"; building.value = null
            })
            Spacer(Modifier.height(8.dp))
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                buildings.value.forEach { b -> ActionChip(b.name, selected = building.value == b, onClick = { building.value = b }) }
            }
            Spacer(Modifier.height(8.dp))
            AhutTextField(value = room.value, onValueChange = { room.value = it }, label = "房间号", placeholder = "如 101")
            Spacer(Modifier.height(10.dp))
            AhutButton(if (loading.value) "查询中…" else "查询电费", onClick = {
                val target = building.value
                when {
                    target == null -> error.value = "请选择楼栋"
                    room.value.isBlank() -> error.value = "请输入房间号"
                    else -> query(target)
                }
            }, enabled = !loading.value, fullWidth = true)
        } else {
            val b = binding.value
            AhutText("${b?.buildingName} ${b?.room}", size = 15, weight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                AhutButton("刷新", onClick = { building.value?.let { query(it) } }, enabled = !loading.value, small = true)
                AhutButton("换房间", onClick = { editMode.value = true }, outlined = true, small = true)
            }
        }
        if (error.value.isNotEmpty()) {
            Spacer(Modifier.height(6.dp)); AhutText(error.value, color = palDanger, size = 12)
        }
    }
    listOfNotNull(roomInfo.value, acInfo.value).forEach { info ->
        AhutCard(backdrop) {
            AhutText("${info.type}剩余电量", color = palTextHelper, size = 12)
            AhutText(String.format("%.2f 度", info.remainAmp), size = 24, weight = FontWeight.Bold)
            AhutInfoLine("位置", "${info.campus} ${info.floorName} ${info.room}")
            AhutInfoLine("已用", String.format("%.2f 度", info.usedAmp))
            AhutInfoLine("总量", String.format("%.2f 度", info.allAmp))
        }
    }
}

private val MACHINE_TYPES = listOf(LifeServiceApi.MachineType.WASHING to "洗衣机", LifeServiceApi.MachineType.SHOE to "洗鞋机", LifeServiceApi.MachineType.DRYER to "烘干机")

@Composable
private fun WashingSection(api: LifeServiceApi, backdrop: Backdrop) {
    val scope = rememberCoroutineScope()
    val token = remember { mutableStateOf(api.washingToken) }
    val hasToken = remember { mutableStateOf(api.hasWashingToken()) }
    val type = remember { mutableStateOf(0) }
    val machines = remember { mutableStateOf<List<LifeServiceApi.MachineItem>?>(null) }
    val error = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    fun load() {
        loading.value = true
        scope.launch {
            machines.value = api.fetchMachineList(MACHINE_TYPES[type.value].first)
            loading.value = false
        }
    }
    LaunchedEffect(Unit) { if (hasToken.value) load() }
    AhutCard(backdrop) {
        AhutTextField(value = token.value, onValueChange = { token.value = it }, label = "洗衣机 Token", placeholder = "在抓包工具中获取")
        if (error.value.isNotEmpty()) {
            Spacer(Modifier.height(6.dp)); AhutText(error.value, color = palDanger, size = 12)
        }
        Spacer(Modifier.height(8.dp))
        AhutButton("保存 Token", onClick = {
            if (token.value.isBlank()) {
                error.value = "请输入 Token"
            } else {
                error.value = ""
                api.washingToken = token.value.trim()
                hasToken.value = true
                load()
            }
        }, fullWidth = true)
    }
    if (!hasToken.value) return
    AhutSegmented(MACHINE_TYPES.map { it.second }, type.value, onSelect = { type.value = it; load() }, modifier = Modifier.padding(horizontal = 20.dp))
    val list = machines.value
    when {
        loading.value || list == null -> AhutLoadingIndicator()
        list.isEmpty() -> AhutEmptyState("附近没有设备", "Token 失效时也查不到，请重新获取")
        else -> AhutCard(backdrop) {
            list.forEach { m ->
                Row(Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        AhutText(m.goodsName, size = 14)
                        AhutText(m.shopName, color = palTextHelper, size = 11)
                    }
                    AhutText(machineStateText(m), size = 13, color = if (m.deviceWorkStatus == 1) palAccent else palTextHelper)
                }
            }
        }
    }
}

private fun machineStateText(m: LifeServiceApi.MachineItem): String = when (m.deviceWorkStatus) {
    1 -> "空闲"
    2 -> if (m.endUseTimeValue.isNotEmpty()) "使用中（${m.endUseTimeValue} 结束）" else "使用中"
    else -> "暂停使用"
}
