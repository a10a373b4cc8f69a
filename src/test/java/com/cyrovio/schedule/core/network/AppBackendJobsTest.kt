package com.cyrovio.schedule.core.network

import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.cyrovio.schedule.compose.AppViewModel
import com.cyrovio.schedule.compose.DormSignScreen
import com.cyrovio.schedule.compose.PointsGate
import com.cyrovio.schedule.compose.SigninScreen
import com.cyrovio.schedule.compose.bindCheckin
import com.cyrovio.schedule.compose.bindInviteAndReload
import com.cyrovio.schedule.compose.checkinAndReload
import com.cyrovio.schedule.compose.pointsGate
import com.cyrovio.schedule.compose.reloadProfile
import com.cyrovio.schedule.compose.saveDormSignEmailCode
import com.cyrovio.schedule.compose.sendCheckinCode
import com.cyrovio.schedule.compose.unbindDormEmailAndReload
import com.cyrovio.schedule.core.data.DonateStore
import com.cyrovio.schedule.core.data.MessageStore
import com.cyrovio.schedule.core.data.PushSync
import com.cyrovio.schedule.core.data.TimedCache
import com.cyrovio.schedule.core.data.remote.AuthRefreshCoordinator
import com.cyrovio.schedule.core.data.remote.AuthRefreshResult
import com.cyrovio.schedule.core.data.remote.AuthToken
import com.cyrovio.schedule.core.device.DeviceInfo
import com.cyrovio.schedule.core.model.User
import com.cyrovio.schedule.core.storage.AppPreferences
import com.cyrovio.schedule.stubs.AppBackendServer
import java.time.Duration
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The backend jobs through the app's own API classes, wired as AhutCore wires them, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppBackendJobsTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: AppBackendServer
    private lateinit var prefs: AppPreferences
    private lateinit var endpoints: ServerEndpoints
    private lateinit var appApi: AppApi
    private lateinit var pointsApi: PointsApi
    private lateinit var market: MarketplaceApi
    private lateinit var deviceInfo: DeviceInfo

    @Before
    fun setUp() {
        server = AppBackendServer.fromSeedFile().start()
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        prefs = AppPreferences(context)
        prefs.putString(ServerEndpoints.KEY, JSONObject().put("apiBase", server.baseUrl).toString())
        prefs.saveUser(User("229074001", "jw-pass-1", "林晓"))
        endpoints = ServerEndpoints(prefs)
        deviceInfo = DeviceInfo(context, prefs)
        val client = ApiClient(deviceInfo)
        appApi = AppApi(client, endpoints, deviceInfo, prefs)
        pointsApi = PointsApi(client, endpoints, deviceInfo)
        market = MarketplaceApi(client, endpoints, deviceInfo, prefs)
    }

    @After
    fun tearDown() = server.stop()

    /** The check-in page's state holders, as CheckinScreen keeps them. */
    private class Page {
        val message = mutableStateOf(""); val busy = mutableStateOf(true); val loading = mutableStateOf(false)
        val summary = mutableStateOf<PointsApi.Summary?>(null); val at = mutableStateOf(0L); val logsLoading = mutableStateOf(false)
        val logs = mutableStateOf(emptyList<PointsApi.PointsLog>()); val invite = mutableStateOf(""); val input = mutableStateOf("")
    }

    private fun checkinPage(action: suspend Page.(CoroutineScope) -> Unit): Page =
        Page().apply { runBlocking { coroutineScope { action(this) } } }

    @Test
    fun checkinAddsPointsOncePerDay() {
        val vm = AppViewModel(ApplicationProvider.getApplicationContext())
        val cache = TimedCache(prefs)
        val page = checkinPage { checkinAndReload(pointsApi, message, busy, cache, it, loading, vm, summary, at, logsLoading, logs, invite) }
        assertEquals("签到成功，+2 积分（连续 1 天）", page.message.value)
        assertEquals(2, page.summary.value!!.balance)
        assertTrue(page.summary.value!!.checkedInToday)
        assertEquals(listOf(2), page.logs.value.map { it.amount })
        assertTrue(page.invite.value.isNotEmpty())
        assertEquals(2, vm.pointsSummary?.balance)
        val again = checkinPage { checkinAndReload(pointsApi, message, busy, cache, it, loading, vm, summary, at, logsLoading, logs, invite) }
        assertFalse(again.message.value.startsWith("签到成功"))
        assertEquals(2, again.summary.value!!.balance)
        assertEquals(1, again.logs.value.size)
    }

    @Test
    fun profileShowsThePointsSummaryAndInviteCode() {
        val vm = AppViewModel(ApplicationProvider.getApplicationContext())
        runBlocking { pointsApi.checkin() }
        val page = checkinPage { reloadProfile(it, loading, TimedCache(prefs), vm, pointsApi, summary, at, invite) }
        assertFalse(page.loading.value)
        assertEquals(2, page.summary.value!!.balance)
        assertTrue(page.at.value > 0L)
        assertEquals(runBlocking { pointsApi.inviteCode().inviteCode }, page.invite.value)
    }

    @Test
    fun emailBindsOnlyWithTheMailedCode() {
        val vm = AppViewModel(ApplicationProvider.getApplicationContext())
        val cache = TimedCache(prefs)
        var said = ""; var sentTo = ""; var summary: PointsApi.Summary? = null
        fun send(email: String) = checkinPage { sendCheckinCode(it, email, {}, pointsApi, "229074001", { sentTo = it }, {}, { said = it }, {}, {}) }
        fun bind(code: String) = checkinPage { scope ->
            bindCheckin(scope, "lin@example.edu", { said = it }, {}, vm, "229074001", cache, "", this.summary, prefs, code, {}, sentTo, { sentTo = it }, {},
                false, null, { summary = it }, {}, pointsApi, at, message)
        }
        runBlocking { appApi.registerDeviceStudent("229074001") }
        send("lin@example")
        assertEquals("邮箱格式不正确", said)
        send("lin@example.edu")
        assertEquals("lin@example.edu", sentTo)
        bind("000000")
        assertFalse(said.startsWith("绑定成功"))
        assertNull(summary)
        bind(server.pointsEmailCodes.getValue("lin@example.edu").code)
        assertEquals("绑定成功（+5 积分）", said)
        assertEquals("lin@example.edu", summary!!.email)
    }

    @Test
    fun dormSignLoginSignNowAndProxyQuota() = runBlocking {
        server.clock = { LocalDateTime.now().withHour(22).withMinute(0) }
        assertFalse(appApi.dormSignLogin("229074001", "wrong").success)
        assertTrue(appApi.dormSignLogin("229074001", "dorm-001").success)
        assertTrue(appApi.dormSignSignNow().signSuccess)
        val proxy = appApi.proxyDormSign(listOf(AppApi.ProxySignTarget("229074002", "周远")))
        assertEquals(1, proxy.successCount)
        assertEquals(listOf("229074001", "229074002"), server.signRecords.map { it.studentId })
        assertEquals(2, appApi.getProxyQuota("229074001")!!.optInt("freeRemaining"))
    }

    @Test
    fun dormSignNowIsLoggedForTheSigninPage() {
        server.clock = { LocalDateTime.now().withHour(22).withMinute(0) }
        runBlocking { assertTrue(appApi.dormSignLogin("229074001", "dorm-001").success) }
        val vm = AppViewModel(ApplicationProvider.getApplicationContext())
        val signin = mutableStateOf(false)
        compose.setContent { if (signin.value) SigninScreen(vm) else DormSignScreen(vm) }
        compose.onNodeWithText("立即签到").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("签到成功").fetchSemanticsNodes().isNotEmpty() }
        signin.value = true
        compose.onNodeWithText("今日已签到", substring = true).assertExists()
    }

    @Test
    fun dormEmailChangeNeedsItsCode() {
        runBlocking { appApi.dormSignLogin("229074001", "dorm-001"); assertTrue(appApi.sendDormEmailCode("lin@example.edu").success) }
        // DormSignEmailScreen's holders: auto sign, notify, busy, code sent, loading, logged in, cloud account/auto sign/notify
        val f = List(9) { mutableStateOf(false) }
        val email = mutableStateOf("lin@example.edu"); val code = mutableStateOf("123"); val said = mutableStateOf("")
        val bound = mutableStateOf(""); val last = mutableStateOf(""); val window = mutableStateOf("")
        fun save() = runBlocking { coroutineScope { saveDormSignEmailCode(appApi, f[0], email, f[1], code, said, f[2], f[3], this, f[4], prefs, f[5], f[6], f[7], f[8], bound, last, window) } }
        save()
        assertEquals("保存失败，验证码可能不正确", said.value)
        assertEquals("", bound.value)
        code.value = " " + server.dormEmailCodes.getValue("lin@example.edu").code
        save()
        assertEquals("邮箱已保存：lin@example.edu", said.value)
        assertEquals("lin@example.edu", bound.value)
        assertTrue(f[5].value)
        runBlocking { coroutineScope { unbindDormEmailAndReload(appApi, said, f[2], this, f[4], prefs, f[5], f[6], f[7], f[8], bound, last, f[1], f[0], email, window) } }
        assertEquals("", server.dormAccounts.getValue("229074001").email)
        assertEquals("", bound.value)
    }

    @Test
    fun marketplacePostWithImageCommentAndDelete() = runBlocking {
        val image = ApiClient.FilePart("images", "a.jpg", "image/jpeg", ByteArray(300) { it.toByte() })
        val empty = market.createPost(" ", "", "book", "5", false, false, "", "秀山校区", "", "", false, "", listOf(image))
        assertFalse(empty.success)
        val post = market.createPost("高数教材", "九成新", "book", "15", false, true, "good", "秀山校区", "图书馆", "qq 123", false, "", listOf(image)).post!!
        assertEquals(300, market.fetchBytes(post.images.single())!!.size)
        val comment = market.addComment(post.id, "还在吗").comment!!
        assertEquals(1, market.getPostDetail(post.id).post!!.commentCount)
        assertTrue(market.deleteComment(post.id, comment.id).success)
        assertEquals(0, server.posts.single().comments.size)
        assertTrue(market.toggleFavorite(post.id).favoritedByMe)
    }

    @Test
    fun feedbackArrivesAndItsReceiptReachesTheInbox() = runBlocking {
        val shot = ApiClient.FilePart("images", "s.jpg", "image/jpeg", ByteArray(64))
        assertFalse(appApi.submitFeedback(" ").success)
        assertTrue(appApi.submitFeedback("课表页闪退", "229074001", "qq 1", listOf(shot)).success)
        assertEquals(1, server.feedback.single().images.size)
        val store = MessageStore(prefs) { "${endpoints.getApiBase()}\u0000229074001" }
        store.mergeRemote(store.scope(), appApi.getInbox(endpoints.apiBase, "229074001")!!)
        assertEquals(setOf("欢迎使用校园课表", "成绩已更新", "反馈已收到"), store.messages().map { it.title }.toSet())
    }

    @Test
    fun versionPromptAndAnnouncementsFollowTheServer() = runBlocking {
        // The version push as the shell starts it: the first poll runs at once and raises the update card.
        val vm = AppViewModel(ApplicationProvider.getApplicationContext())
        vm.startPushPolling()
        repeat(100) { if (vm.updateNotice == null) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(10) } }
        vm.stopPushPolling()
        assertEquals(260, vm.updateNotice!!.versionCode)
        vm.dismissUpdateNotice(ignoreVersion = true)
        val push = PushSync(prefs, MessageStore(prefs))
        assertFalse(push.shouldPromptVersion(260, deviceInfo.appVersionCode))
        val list = appApi.getAnnouncements("229074001")!!
        assertEquals(listOf("a1", "a2"), list.map { it.id })
        assertEquals("a2", push.nextAnnouncement(list, "grade", false, emptySet())!!.id)
    }

    @Test
    fun serverAddressThatAnswersNothingIsRefused() = runBlocking {
        assertFalse(endpoints.applyManual("http://127.0.0.1:9", ""))
        assertEquals(server.baseUrl, endpoints.apiBase)
        assertTrue(endpoints.applyManual(server.baseUrl + "/", ""))
    }

    @Test
    fun inviteCodeBindsOnceAndRewardsTheInviter() {
        val vm = AppViewModel(ApplicationProvider.getApplicationContext())
        val cache = TimedCache(prefs)
        fun bind(code: String) = checkinPage {
            input.value = code
            bindInviteAndReload(pointsApi, input, message, busy, cache, it, loading, vm, summary, at, logsLoading, logs, invite)
        }
        val own = runBlocking { pointsApi.inviteCode().inviteCode!! }
        assertEquals(own, bind(own).input.value)
        server.points["other-phone"] = AppBackendServer.PointsAccount("other-phone").apply { inviteCode = "INV900001" }
        val page = bind(" inv900001 ")
        assertEquals("", page.input.value)
        assertEquals(5, page.summary.value!!.balance)
        assertEquals(own, page.invite.value)
        assertEquals(10, server.points.getValue("other-phone").balance)
        assertEquals("INV900001", bind("INV900001").input.value)
    }

    @Test
    fun donationIsKeptLocallyAndReported() = runBlocking {
        val rec = DonateStore(prefs).addRecord("wechat", 6.6, "WX20250601", "加油")
        assertTrue(appApi.reportDonate(rec.channel, rec.amount, rec.orderNo, rec.message, "229074001"))
        assertEquals("WX20250601", server.donations.single().optString("orderNo"))
        assertEquals(listOf(rec.id), DonateStore(prefs).records().map { it.id })
    }

    @Test
    fun unbindRequestReachesTheServer() = runBlocking {
        assertTrue(appApi.submitUnbindRequest("229074001", "229074002", "换了手机").success)
        val received = server.feedback.single()
        assertEquals("unbind", received.kind)
        assertEquals("229074002", received.fields["targetStudentId"])
    }

    @Test
    fun shareLinksOfferTheServersApk() = runBlocking {
        val direct = appApi.getShareLinks()!!.links.first()
        assertEquals("server-direct", direct.id)
        assertTrue(direct.url.startsWith(server.baseUrl))
        val apk = java.io.File(ApplicationProvider.getApplicationContext<android.app.Application>().cacheDir, "share.apk")
        ApiClient(deviceInfo).downloadFileTo(direct.url, apk)
        assertEquals(65536L, apk.length())
    }

    @Test
    fun marketplaceOwnPostStatusBumpWantAndReport() = runBlocking {
        val post = market.createPost("台灯", "护眼", "daily", "20", false, false, "good", "秀山校区", "", "qq 2", false, "", emptyList()).post!!
        assertFalse(market.markWant(post.id).success)
        prefs.saveUser(User("229074002", "jw-pass-2", "周远"))
        assertEquals("qq 2", market.markWant(post.id).contact)
        assertTrue(market.reportPost(post.id, "虚假信息").success)
        assertEquals(listOf("虚假信息"), server.posts.single().reports)
        prefs.saveUser(User("229074001", "jw-pass-1", "林晓"))
        assertTrue(market.updateOwnPostStatus(post.id, "sold").success)
        assertEquals("sold", market.getPostDetail(post.id).post!!.status)
        assertTrue(market.bumpOwnPost(post.id).success)
        assertFalse(market.bumpOwnPost(post.id).success)
    }

    // ── server decisions that gate the app ──

    @Test
    fun pointsGateAsksForEmailThenSpendsAndBlocksWhenShort() = runBlocking {
        assertEquals(PointsGate.NeedEmail, pointsGate(pointsApi, null, "poster_export"))
        pointsApi.sendEmailCode("lin@example.edu")
        pointsApi.bindEmail("lin@example.edu", code = server.pointsEmailCodes.getValue("lin@example.edu").code)
        assertEquals(PointsGate.Proceed, pointsGate(pointsApi, null, "poster_export"))
        val blocked = pointsGate(pointsApi, null, "dorm_proxy_sign")
        assertTrue((blocked as PointsGate.Blocked).message.contains("积分不足"))
        assertEquals(4, pointsApi.summary().balance)
    }

    @Test
    fun signinLockFollowsTheServer() = runBlocking {
        val lock = appApi.getSigninLock()!!
        assertTrue(lock.enabled)
        assertEquals(7, lock.graceDays)
        server.signinLock = JSONObject().put("version", 3).put("enabled", false).put("graceDays", 0)
        val off = appApi.getSigninLock()!!
        assertFalse(off.enabled)
        assertEquals(3, off.version)
        assertEquals(7, off.graceDays)
    }

    @Test
    fun forcedUpdateComesFromTheServersMinimumVersion() = runBlocking {
        assertFalse(appApi.getVersion("229074001")!!.forceUpdate)
        server.version.put("minVersionCode", deviceInfo.appVersionCode + 1)
        val forced = appApi.getVersion("229074001")!!
        assertTrue(forced.forceUpdate)
        assertTrue(forced.updateUrl.startsWith(server.baseUrl))
    }

    @Test
    fun blockedDeviceIsReportedByHeartbeatAndRefusedLogin() = runBlocking {
        assertFalse(appApi.heartbeat().blocked)
        server.devices.getOrPut(deviceInfo.deviceId) { AppBackendServer.Device(deviceInfo.deviceId) }.blocked = true
        assertTrue(appApi.heartbeat().blocked)
        val login = appApi.login("229074001", "jw-pass-1")
        assertFalse(login.success)
        assertEquals("本机已被停用", login.message)
    }

    @Test
    fun aServerErrorDuringTokenRefreshKeepsTheSession() {
        val auth = AuthRefreshCoordinator({ throw java.io.IOException("HTTP 502: invalid response from upstream") })
        auth.setToken(AuthToken("access", "refresh", System.currentTimeMillis() + 3_600_000))
        assertTrue(auth.refresh(force = true) is AuthRefreshResult.Retryable)
        assertFalse(auth.requiresLogin())
    }
}
