package com.cyrovio.schedule.compose

import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.test.core.app.ApplicationProvider
import com.cyrovio.schedule.compose.xxt.XxtCourseChaptersScreen
import com.cyrovio.schedule.compose.xxt.XxtCourseDetailScreen
import com.cyrovio.schedule.compose.xxt.XxtSection
import com.cyrovio.schedule.compose.xxt.XxtUiState
import com.cyrovio.schedule.compose.xxt.loadXxtFeed
import com.cyrovio.schedule.core.model.XxtAccount
import com.cyrovio.schedule.core.model.XxtProfile
import com.cyrovio.schedule.core.network.ApiClient
import com.cyrovio.schedule.core.network.ServerEndpoints
import com.cyrovio.schedule.core.network.XxtApi
import com.cyrovio.schedule.core.device.DeviceInfo
import com.cyrovio.schedule.core.storage.AppPreferences
import com.cyrovio.schedule.stubs.CameraStandIn
import com.cyrovio.schedule.stubs.XxtBackendServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Each XXT job through the app's own action code, wired as AhutCore wires XxtApi, against the XXT stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class XxtJobsTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: XxtBackendServer
    private lateinit var prefs: AppPreferences
    private lateinit var client: ApiClient
    private lateinit var xxt: XxtApi

    @Before
    fun setUp() {
        server = XxtBackendServer.fromSeedFile().start()
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        prefs = AppPreferences(context)
        prefs.putString(ServerEndpoints.KEY, JSONObject().put("xxtBase", server.baseUrl).toString())
        client = ApiClient(DeviceInfo(context, prefs))
        xxt = XxtApi(client, ServerEndpoints(prefs), prefs)
        // The photo picker answers with a picture of the open QR sign-in's code.
        CameraStandIn.install(context, server)
    }

    @After
    fun tearDown() {
        CameraStandIn.uninstall()
        server.stop()
    }

    private suspend fun login(user: String = "13800000001", pass: String = "xxt-pass-1") {
        val saved = mutableStateOf(false)
        loginXxtAccount(xxt, prefs, mutableStateOf(user), mutableStateOf(pass), saved, mutableStateOf(""), mutableStateOf(true))
        assertTrue(saved.value)
    }

    /** Lets the network threads answer and the main thread run what they post, until [text] shows. */
    private fun settleUntil(text: String) {
        repeat(100) {
            if (compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()) return
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
        }
        compose.onNodeWithText(text).assertExists()
    }

    @Test
    fun wrongPasswordThenCaptchaThenLogin() = runBlocking {
        val message = mutableStateOf("")
        val saved = mutableStateOf(false)
        loginXxtAccount(xxt, prefs, mutableStateOf("13800000001"), mutableStateOf("nope"), saved, message, mutableStateOf(true))
        assertFalse(saved.value)
        assertEquals("用户名或密码错误", message.value)
        val captcha = xxt.pendingCaptcha!!
        val target = server.captchas[captcha.key]!!.targetX
        val ctx = mutableStateOf(Triple(captcha.key, captcha.token, captcha.idv))
        val shown = mutableStateOf<XxtApi.XxtCaptchaData?>(captcha)
        val error = mutableStateOf("")
        var replayed = ""
        // A slider far off the gap is refused, and that captcha is spent.
        verifyCaptcha(xxt, (target + 40).toDouble(), captcha, ctx, shown, mutableStateOf({ v: String -> replayed = v }), error, mutableStateOf(true))
        assertEquals("拼图未对齐，请重试", error.value)
        // Even the right password is refused until a captcha passes.
        loginXxtAccount(xxt, prefs, mutableStateOf("13800000001"), mutableStateOf("xxt-pass-1"), saved, message, mutableStateOf(true))
        assertFalse(saved.value)
        val next = xxt.pendingCaptcha!!
        verifyCaptcha(xxt, server.captchas[next.key]!!.targetX.toDouble(), next, mutableStateOf(Triple(next.key, next.token, next.idv)),
            shown, mutableStateOf({ v: String -> replayed = v }), error, mutableStateOf(true))
        assertTrue(replayed.isNotEmpty())
        login()
        assertEquals("219001", prefs.xxtCurrentAccount)
        assertEquals("张三", XxtLocalStore.list(prefs).single().profile.name)
    }

    @Test
    fun homeProfileAndTodos() = runBlocking {
        login()
        val profile = mutableStateOf<XxtProfile?>(null)
        val accounts = mutableStateOf<List<XxtAccount>>(emptyList())
        val avatar = mutableStateOf("")
        val message = mutableStateOf("")
        refreshHomeProfile(prefs, xxt, message, mutableStateOf(false), profile, accounts, avatar)
        assertEquals("示例工业大学", profile.value?.schoolname)
        assertTrue(avatar.value.endsWith("880001.png"))
        val feed = mutableStateOf(XxtUiState())
        loadXxtFeed(setOf(XxtSection.WORKS, XxtSection.EXAMS), xxt, feed)
        assertEquals(listOf("w3", "w1", "w2"), feed.value.works.map { it.id })
        assertEquals(2, feed.value.exams.size)
    }

    @Test
    fun coursesAndAutomaticChapterCompletion() = runBlocking {
        login()
        assertEquals(listOf("高等数学", "大学英语"), xxt.getCourses().items.map { it.name })
        // The course's page: its parallel workers read every chapter's points, then 一键刷完 runs the open ones.
        compose.setContent { XxtCourseDetailScreen(xxt, "c1", "高等数学") }
        settleUntil("已刷 0 / 共 5")
        compose.onNodeWithText("一键刷完").performClick()
        settleUntil("已刷 4 / 共 5")
        // The chapter quiz is not an enabled task type, so it stays open.
        compose.onNodeWithText("完成 4 · 跳过 0 · 未启用 1 · 失败 0").assertExists()
        assertEquals(setOf("j1", "j2", "j3", "j5"), server.users["219001"]!!.passed)
    }

    @Test
    fun aCourseWhoseProgressIsLoadingWhenTheListScrollsStillGetsIt() = runBlocking {
        // More courses than the screen holds, so the list scrolls.
        val c2 = server.courses.getValue("c2")
        for (i in 3..10) {
            server.courses["x$i"] = JSONObject(c2.toString()).put("courseId", "x$i").put("name", "课程 $i")
            server.users.getValue("219001").courses += "x$i"
        }
        // The stand-in answers one request at a time; answers for 高等数学's chapters wait until released.
        val asked = CountDownLatch(1)
        val release = CountDownLatch(1)
        server.courses["c1"] = object : JSONObject(server.courses.getValue("c1").toString()) {
            override fun optJSONArray(name: String): JSONArray? {
                if (name == "chapters") { asked.countDown(); release.await(10, TimeUnit.SECONDS) }
                return super.optJSONArray(name)
            }
        }
        login()
        compose.setContent { XxtCourseChaptersScreen(xxt) {} }
        settleUntil("高等数学")
        assertTrue(asked.await(5, TimeUnit.SECONDS))
        // Scrolled while that request is out: 高等数学 comes to the top and one more course comes into view.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(1)
        compose.waitForIdle()
        release.countDown()
        settleUntil("已刷 0 / 共 5")
    }

    @Test
    fun signByTapAndByQrImage() = runBlocking {
        login()
        val sid = mutableStateOf("219001")
        val activities = mutableStateOf<List<XxtApi.XxtActivity>>(emptyList())
        val error = mutableStateOf<String?>(null)
        coroutineScope { fetchXxtActivities(this, sid, activities, mutableStateOf(false), error, xxt, mutableStateOf(null)) }
        assertEquals(7, activities.value.size)
        val tap = activities.value.first { it.activeId == "a1" }
        assertTrue(xxt.signNormal(tap).success)
        assertFalse(xxt.signNormal(tap).success)
        // The scan screen's 「相册」: the picked image of the teacher's QR code, read by the scanner's own decoder.
        var text: String? = null
        compose.setContent { XxtScanScreen(onResult = { text = it }, onClose = {}) }
        compose.onNodeWithText("相册").performClick()
        compose.waitForIdle()
        val (activeId, enc) = parseXxtQr(text!!)
        assertEquals("a2" to "E5C0DE77", activeId to enc)
        assertTrue(xxt.signQr(activeId, enc).success)
        assertFalse(xxt.signQr("a2", "WRONG").success)
        coroutineScope { fetchXxtActivities(this, sid, activities, mutableStateOf(false), error, xxt, mutableStateOf(null)) }
        assertEquals(setOf("a1", "a2"), activities.value.filter { it.signed }.map { it.activeId }.toSet())
        assertEquals(2, xxt.getSignHistory().items.count { it.raw["status"] == "签到成功" })
    }

    @Test
    fun signByGestureAndByCode() = runBlocking {
        login()
        val activities = mutableStateOf<List<XxtApi.XxtActivity>>(emptyList())
        coroutineScope { fetchXxtActivities(this, mutableStateOf("219001"), activities, mutableStateOf(false), mutableStateOf(null), xxt, mutableStateOf(null)) }
        val gesture = activities.value.single { it.type == "gesture" }
        val code = activities.value.single { it.type == "code" }
        assertEquals("签到码错误", xxt.signCode(gesture, "11111").message)
        assertTrue(xxt.signCode(gesture, "14789").success)
        assertEquals("签到码错误", xxt.signCode(code, "14789").message)
        assertTrue(xxt.signCode(code, "2468").success)
    }

    @Test
    fun worksExamsAndTheirDetails() = runBlocking {
        login()
        val work = xxt.getWorkDetail("w3").items.single()
        assertEquals(92.0, work.score)
        val exam = xxt.getExamDetail("x1").items.single()
        assertEquals("高数 期中测验", exam.title)
        assertEquals("作业不存在", xxt.getWorkDetail("nope").error)
    }

    @Test
    fun noticesInboxAndMessageRead() = runBlocking {
        login()
        val notices = xxt.getCourseNotices().items
        assertEquals(listOf(true, false), notices.map { it.top })
        val feed = mutableStateOf(XxtUiState())
        loadXxtFeed(setOf(XxtSection.NOTICES), xxt, feed)
        assertEquals(listOf("m1", "m2"), feed.value.notices.map { it.id })
        assertTrue(xxt.markNoticeRead("m1").success)
        loadXxtFeed(setOf(XxtSection.NOTICES), xxt, feed)
        assertTrue(feed.value.notices.first { it.id == "m1" }.read)
    }

    @Test
    fun addAndRemoveFriend() = runBlocking {
        login()
        val code = mutableStateOf(" ls8802 ")
        val message = mutableStateOf("")
        val friends = mutableStateOf<List<XxtApi.XxtFriend>>(emptyList())
        coroutineScope { addFriendAction(xxt, code, message, mutableStateOf(""), this, mutableStateOf(false), mutableStateOf(""), friends, mutableStateOf(true)) }
        assertEquals(listOf("219002"), friends.value.map { it.studentId })
        assertTrue(friends.value.single().sessionExpired)
        removeFriendAction(xxt, friends.value.single(), message, friends)
        assertTrue(friends.value.isEmpty())
        assertTrue(server.users["219002"]!!.friends.isEmpty())
    }

    @Test
    fun addAndDeletePresetAddressAndPicture() = runBlocking {
        login()
        val presets = mutableStateOf(XxtApi.XxtPresets())
        val message = mutableStateOf("")
        val title = mutableStateOf("图书馆")
        coroutineScope {
            addPreset(this, xxt, 31.681, 118.512, title, mutableStateOf(""), message, mutableStateOf("31.681"), mutableStateOf("118.512"), mutableStateOf(false), presets)
        }
        assertEquals(listOf("第一教学楼", "图书馆"), presets.value.addresses.map { it.title })
        assertEquals("backup", presets.value.addresses.last().slot)
        val pictures = mutableStateOf<List<XxtApi.XxtPresetPicture>>(emptyList())
        uploadPresetPicture(xxt, "aGVsbG8gcGhvdG8=", pictures, mutableStateOf(""), mutableStateOf(null), mutableStateOf(""))
        assertEquals(1, pictures.value.size)
        coroutineScope {
            presets.value = xxt.getPresetAddresses()
            deletePresetPicture(xxt, pictures.value.single(), this, mutableStateOf(false), presets, message)
            xxt.delPresetAddress(presets.value.addresses.last().id)
        }
        assertTrue(xxt.getPresetAddresses().pictures.isEmpty())
        assertEquals(1, xxt.getPresetAddresses().addresses.size)
    }

    @Test
    fun autoSignRunsOnceAndResetsForToday() = runBlocking {
        login()
        val config = JSONObject().put("enabled", true).put("types", JSONArray(listOf("normal", "location")))
        assertTrue(xxt.saveAutoSignConfig(config, "lock-1").success)
        val message = mutableStateOf<String?>(null)
        coroutineScope {
            xxtActivitiesAutoSign(xxt, mutableStateOf("219001"), message, mutableStateOf(true), this,
                mutableStateOf(emptyList()), mutableStateOf(false), mutableStateOf(null), mutableStateOf(null))
        }
        // a1 (normal) and a3 (location, from the primary preset) sign; QR, photo, gesture and code need input.
        assertEquals("已签到 2 个，跳过 4 个", message.value)
        assertTrue(xxt.getAutoSignConfig("lock-1")!!.optBoolean("executedToday"))
        val loaded = mutableStateOf<JSONObject?>(null)
        coroutineScope {
            xxtAutoSignResetAndReload(xxt, mutableStateOf("wrong"), message, this, mutableStateOf(false), loaded, mutableStateOf(false), mutableStateOf(true))
        }
        assertEquals("锁定密码不正确", message.value)
        coroutineScope {
            xxtAutoSignResetAndReload(xxt, mutableStateOf("lock-1"), message, this, mutableStateOf(false), loaded, mutableStateOf(false), mutableStateOf(true))
        }
        assertFalse(loaded.value!!.optBoolean("executedToday"))
    }

    @Test
    fun favouritesAndDiscussions() = runBlocking {
        login()
        assertTrue(xxt.addFavorite("work", "w1").success)
        assertTrue(xxt.addFavorite("topic", "t2").success)
        val favorites = xxt.getFavorites()!!
        assertEquals(listOf("w1"), favorites.works.map { it.id })
        assertEquals(listOf("t2"), favorites.topics.map { it.id })
        assertTrue(xxt.removeFavorite("work", "w1").success)
        assertTrue(xxt.getFavorites()!!.works.isEmpty())
        assertTrue(xxt.markDiscussionRead("t1").success)
        assertNotNull(xxt.getDiscussions().items.firstOrNull { it.id == "t1" && it.read })
    }
}
