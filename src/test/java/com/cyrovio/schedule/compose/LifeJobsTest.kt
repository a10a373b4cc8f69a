package com.cyrovio.schedule.compose

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.test.core.app.ApplicationProvider
import com.cyrovio.schedule.core.data.LifeServiceApi
import com.cyrovio.schedule.core.device.DeviceInfo
import com.cyrovio.schedule.core.network.ApiClient
import com.cyrovio.schedule.core.network.ApiException
import com.cyrovio.schedule.core.storage.AppPreferences
import com.cyrovio.schedule.stubs.PayPlatformServer
import com.cyrovio.schedule.stubs.WashingServer
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The life-services jobs through the tab's own action code, wired as AhutCore wires LifeServiceApi, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LifeJobsTest {
    private lateinit var pay: PayPlatformServer
    private lateinit var washing: WashingServer
    private lateinit var prefs: AppPreferences
    private lateinit var api: LifeServiceApi

    @Before
    fun setUp() {
        pay = PayPlatformServer.fromSeedFile().start()
        washing = WashingServer.fromSeedFile().start()
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        prefs = AppPreferences(context)
        prefs.putString(LifeServiceApi.KEY_PAY_BASE_URL, pay.baseUrl)
        prefs.putString(LifeServiceApi.KEY_WASHING_BASE_URL, washing.baseUrl)
        api = LifeServiceApi(ApiClient(DeviceInfo(context, prefs)), prefs)
    }

    @After
    fun tearDown() { pay.stop(); washing.stop() }

    private suspend fun submit(account: String, captcha: String = "", bitmap: androidx.compose.runtime.MutableState<ImageBitmap?> = mutableStateOf(null)): String =
        coroutineScope {
            var logged = false
            val error = mutableStateOf("")
            lifeLoginCardSubmit(api, { logged = true }, mutableStateOf(captcha), mutableStateOf(account), mutableStateOf("pw-123456"), error, this, bitmap, mutableStateOf(true))
            if (logged) "ok" else error.value
        }

    @Test
    fun loginThenCardElectricityOrdersTransactions() = runBlocking {
        assertEquals("ok", submit("2023100101"))
        val card = withLifeSessionRetry(api) { yktSectionFetch(api) }
        assertEquals(86.45, card.balance, 0.001)
        assertEquals("林晓", card.name)

        val buildings = fetchBuildingList(api, "NewS", false)
        assertEquals(listOf("东区1号楼", "东区2号楼"), buildings.map { it.name })
        val binding = mutableStateOf<DormBinding?>(null)
        val room = mutableStateOf<LifeServiceApi.ElectricityInfo?>(null)
        val ac = mutableStateOf<LifeServiceApi.ElectricityInfo?>(null)
        val error = mutableStateOf("")
        refreshElectricity(api, {}, prefs, DormBinding("NewS", "N01", "东区1号楼", "101"), buildings[0], mutableStateOf("NewS"), mutableStateOf("101"),
            error, mutableStateOf(true), binding, mutableStateOf(true), room, ac)
        assertEquals(87.6, room.value!!.remainAmp, 0.001)
        assertEquals(0.9, ac.value!!.remainAmp, 0.001)
        assertEquals("NewS|N01|东区1号楼|101", prefs.getString("life_room_binding"))

        val orders = ordersSectionFetch(api, mutableStateOf(""))
        assertEquals(3, orders.total)
        assertEquals(136.5, orders.items[1].lAmt, 0.001)
        assertEquals(2, ordersSectionFetch(api, mutableStateOf("1")).items.size)
        assertEquals(listOf("-9.00", "-13.50", "+100.00", "-30.00"), transactionsSectionFetch(api).map { it.tradeAmt2 })
    }

    @Test
    fun roomWithoutMeterKeepsOldBindingAndNamesEachMeter() = runBlocking {
        assertEquals("ok", submit("2023100101"))
        val error = mutableStateOf("")
        val binding = mutableStateOf<DormBinding?>(null)
        val ac = mutableStateOf<LifeServiceApi.ElectricityInfo?>(null)
        val building = LifeServiceApi.Building("N01", "东区1号楼")
        refreshElectricity(api, {}, prefs, DormBinding("NewS", "N01", "东区1号楼", "999"), building, mutableStateOf("NewS"), mutableStateOf("999"),
            error, mutableStateOf(true), binding, mutableStateOf(true), mutableStateOf(null), ac)
        assertEquals("电费查询失败：房间：查不到该房间：房间不存在；空调：查不到该房间：房间不存在", error.value)
        assertNull(binding.value)
        // One meter missing: the other is shown, the binding saved, the failure named.
        refreshElectricity(api, {}, prefs, DormBinding("NewS", "N01", "东区1号楼", "102"), building, mutableStateOf("NewS"), mutableStateOf("102"),
            error, mutableStateOf(true), binding, mutableStateOf(true), mutableStateOf(null), ac)
        assertEquals("空调：查不到该房间：该房间没有空调电表", error.value)
        assertEquals("102", binding.value!!.room)
        assertNull(ac.value)
    }

    @Test
    fun expiredSessionIsRenewedWithSavedCredentials() = runBlocking {
        assertEquals("ok", submit("2023100101"))
        pay.expireSessions()
        assertEquals(86.45, withLifeSessionRetry(api) { yktSectionFetch(api) }.balance, 0.001)
        // Without saved credentials the 10001 reaches the caller and the session is dropped.
        pay.expireSessions()
        api.lifePassword = ""
        val e = runCatching { withLifeSessionRetry(api) { yktSectionFetch(api) } }.exceptionOrNull() as ApiException
        assertEquals(LifeServiceApi.CODE_UNAUTHORIZED, e.status)
        assertTrue(!api.hasLifeCookie())
    }

    @Test
    fun captchaDemandedAfterRepeatedFailures() = runBlocking {
        repeat(3) { assertEquals("账号或密码错误", submit("2099000000")) }
        val bitmap = mutableStateOf<ImageBitmap?>(null)
        assertEquals("密码错误次数过多，请输入验证码后重试", submit("2099000000", bitmap = bitmap))
        assertNotNull(bitmap.value)
        assertEquals("验证码错误", submit("2099000000", captcha = "xxxx"))
        assertEquals("ok", submit("2023100101", captcha = pay.lastCaptcha()!!))
    }

    @Test
    fun washingMachinesForToken() = runBlocking {
        assertTrue(api.fetchMachineList(LifeServiceApi.MachineType.WASHING).isEmpty())
        api.washingToken = "wash-token-7f3a"
        val machines = api.fetchMachineList(LifeServiceApi.MachineType.WASHING)
        assertEquals(listOf(5101, 5102, 5103, 6101, 7101), machines.map { it.goodsId })
        assertEquals(listOf(2, 1, 3), machines.take(3).map { it.deviceWorkStatus })
        assertEquals("安工大G栋", machines.last().shopName)
        assertEquals(listOf(6301), api.fetchMachineList(LifeServiceApi.MachineType.SHOE).map { it.goodsId })
        api.washingToken = "stale"
        assertTrue(api.fetchMachineList(LifeServiceApi.MachineType.WASHING).isEmpty())
    }
}
