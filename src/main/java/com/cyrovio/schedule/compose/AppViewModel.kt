/*
 * Holds app-wide state for the schedule UI and drives startup, overlay navigation, announcements,
 * update downloads, points and course import. start() hydrates endpoints, picks LOGIN or READY,
 * runs local scheduling, and then calls connectBackendInBackground, where each network step is
 * wrapped so one failure does not stop the next. A navigation made before a router is attached
 * waits in pendingRoute. An external route request made before READY waits in pendingWidgetRoute
 * until applyPendingWidgetRoute runs. Data, background and glass changes are signalled through
 * revision counters and snapshot states, so screens reload only when bumped. Announcement and
 * inbox fetches are serialized with mutexes and throttled by elapsed realtime, keyed on server
 * base and student id.
 */
package com.cyrovio.schedule.compose

import android.app.Application
import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cyrovio.schedule.compose.nav.AppRoute
import com.cyrovio.schedule.compose.nav.AppRouter
import com.cyrovio.schedule.compose.platform.ApkUpdateException
import com.cyrovio.schedule.compose.platform.ApkUpdater
import com.cyrovio.schedule.compose.school.syncSchoolProfileSeason
import com.cyrovio.schedule.compose.uikit.AppThemeController
import com.cyrovio.schedule.core.AhutCore
import com.cyrovio.schedule.core.data.AutoSyncManager
import com.cyrovio.schedule.core.data.CachePolicy
import com.cyrovio.schedule.core.data.IcsCodec
import com.cyrovio.schedule.core.data.JwApi
import com.cyrovio.schedule.core.data.PointsCacheCodec
import com.cyrovio.schedule.core.data.PushNotice
import com.cyrovio.schedule.core.data.ScheduleRepository
import com.cyrovio.schedule.core.data.TimedCache
import com.cyrovio.schedule.core.data.loadCached
import com.cyrovio.schedule.core.data.school.SchoolProfile
import com.cyrovio.schedule.core.domain.PeriodTimeline
import com.cyrovio.schedule.core.live.LiveActivityScheduler
import com.cyrovio.schedule.core.model.Course
import com.cyrovio.schedule.core.model.TimeSlot
import com.cyrovio.schedule.core.model.User
import com.cyrovio.schedule.core.network.AppApi
import com.cyrovio.schedule.core.network.PointsApi
import com.cyrovio.schedule.core.network.XxtApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private const val PAN_FALLBACK_URL = "https://downloads.example/app"

/**
 * Delay that startPushPolling waits after each poll finishes: 60 000 ms, so about one version
 * check per minute plus the poll's own duration.
 */
private const val PUSH_POLL_INTERVAL_MS = 60_000L

/**
 * 应用级状态：持有核心单例、启动流程、叠层导航与定时任务调度。
 * Compose 通过 mutableStateOf 响应；数据侧另有 [dataRevision] 供各屏重载。
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Core object built from the Application; the prefs, stores and APIs used below are reached
     * through it.
     */
    val core = AhutCore(app)
    /**
     * A getter, so every access reads core.repository again instead of keeping a copy.
     */
    val repo: ScheduleRepository get() = core.repository

    /** 数据版本号：课表数据变化后 +1，课表屏据此重载。 */
    var dataRevision by mutableStateOf(0); private set
    /**
     * The only writer of dataRevision. It is called after course import, after opening a new
     * semester, and after a sync that changed data.
     */
    fun bumpData() { dataRevision++ }

    data class DockSpec(val opacity: Float, val blur: Float)
    /**
     * Carries the task reference id and title that the work and exam detail screens read after
     * openXxtWork or openXxtExam.
     */
    data class XxtDetailTarget(val taskrefId: String, val title: String)

    /** 背景版本号：壁纸变化时 +1。 */
    var bgRevision by mutableStateOf(0); private set
    /** 玻璃参数版本号：玻璃 / Dock 调节值变化时 +1。 */
    var glassRevision by mutableStateOf(0); private set

    /** 玻璃参数 / 背景 / Dock 参数的订阅状态，只在对应 bump 时重算。 */
    val glassSpecState = mutableStateOf(buildGlassSpec())
    /**
     * Seeded from the store once and replaced only in bumpBackground, so code that changes the
     * wallpaper must bump for screens to see it.
     */
    val backgroundState = mutableStateOf(core.backgroundStore.state())
    val dockSpecState = mutableStateOf(buildDockSpec())

    /**
     * Snapshots the glass prefs into a GlassSpec and converts the blur pref to dp. It runs at
     * construction and again on each bumpGlass.
     */
    private fun buildGlassSpec(): GlassSpec {
        val p = core.prefs
        return GlassSpec(
            surfaceAlpha = p.glassOpacity,
            borderAlpha = p.glassBorderAlpha,
            blurRadius = p.glassBlur.dp,
            highlightAlpha = p.glassHighlightAlpha,
            innerShadow = p.glassInnerShadow,
            innerShadowAlpha = p.glassInnerShadowAlpha,
        )
    }

    /**
     * Increments the counter and re-reads the store, so readers of the revision and readers of the
     * state both update.
     */
    fun bumpBackground() {
        bgRevision++
        backgroundState.value = core.backgroundStore.state()
    }
    /**
     * Dock values share the glass bump, so a change to dock opacity or blur also needs bumpGlass
     * before it takes effect.
     */
    fun bumpGlass() {
        glassRevision++
        glassSpecState.value = buildGlassSpec()
        dockSpecState.value = buildDockSpec()
    }

    /** 莫奈取色主色（壁纸变化 / 开关切换时刷新 → 驱动 MaterialTheme 动态配色）。 */
    var themePrimary: Color? by mutableStateOf(null); private set

    /**
     * Yields null when monet is off, no primary colour is stored, or the hex does not parse; null
     * clears the theme override back to the default colour.
     */
    fun refreshMonet() {
        val colors = core.backgroundStore.takeIf { it.isMonetEnabled() }?.monetColors()
        val value = colors?.primary?.let { parseHex(it) }
        themePrimary = value
        // Pushes the result to the global theme controller, so theming follows even where
        // themePrimary is not read.
        AppThemeController.primaryOverride.value = themePrimary
    }

    /** 壁纸变更后重新取色：关着莫奈则直接刷新；开着则在 IO 线程取色后刷新主色。
     *  返回非 null 即需提示「取色失败」。 */
    suspend fun refreshMonetAfterWallpaperChange(): String? {
        val store = core.backgroundStore
        // With monet off, no extraction runs, but refreshMonet still clears any override.
        if (!store.isMonetEnabled()) { refreshMonet(); return null }
        // Extraction runs on the IO dispatcher; the state updates after it resume on the caller's
        // context.
        val colors = withContext(Dispatchers.IO) { store.refreshMonetColors() }
        refreshMonet()
        // A warning is returned only when extraction gave nothing and a wallpaper image is set;
        // with no image path there was nothing to extract from.
        return if (colors == null && store.state().imagePath != null) "取色失败：这张壁纸解不出主色，主题已回默认主色" else null
    }

    /** 清除已缓存的取色结果并刷新主色。 */
    fun resetMonetColors() { core.backgroundStore.clearMonetColors(); refreshMonet() }

    /**
     * Accepts exactly six hex digits after an optional '#'. For example, '#3366CC' becomes
     * 0xFF3366CC with full alpha. Eight-digit or non-hex input returns null.
     */
    private fun parseHex(hex: String): Color? {
        val s = hex.removePrefix("#")
        if (s.length != 6) return null
        return runCatching { Color(0xFF000000 or s.toLong(16)) }.getOrNull()
    }

    /** 本学期没有保存开学日时的兜底：按日期推算的开学周周一。 */
    private val semesterFallbackStart get() = core.semesterStore.guessTermStart()

    private fun buildDockSpec(): DockSpec = core.prefs.let { DockSpec(it.dockOpacity, it.dockBlur) }

    /**
     * Starts as STARTING. start() moves it to READY or LOGIN, and login, enterWithoutLogin and
     * unbindDevice set READY.
     */
    var phase by mutableStateOf(AppPhase.STARTING); private set
    var startupMessage by mutableStateOf("正在连接服务器…"); private set
    /**
     * Acts as the re-entry guard for start() and is also held during login.
     */
    var busy by mutableStateOf(false); private set

    // ── 外观设置 ──
    var themeMode by mutableStateOf(core.prefs.themeMode); private set
    var appStyle by mutableStateOf(core.prefs.appStyle); private set

    /**
     * Applies the saved theme mode to the global controller at construction, so the first frame
     * already uses it.
     */
    init {
        AppThemeController.mode.value = AppThemeController.modeOf(core.prefs.themeMode)
    }

    /**
     * The value is read back from prefs after writing, so the state holds what prefs actually
     * stored; the other apply methods below do the same.
     */
    fun applyThemeMode(value: String) {
        core.prefs.themeMode = value
        themeMode = core.prefs.themeMode
        AppThemeController.mode.value = AppThemeController.modeOf(themeMode)
    }
    fun applyAppStyle(value: String) {
        core.prefs.appStyle = value
        appStyle = core.prefs.appStyle
    }

    /** 底栏显示的 tab（路由 id）；空表示全部。 */
    var dockTabs by mutableStateOf(core.prefs.dockTabs); private set
    fun applyDockTabs(routes: List<String>) {
        core.prefs.dockTabs = routes
        dockTabs = core.prefs.dockTabs
    }

    var refreshRateMode by mutableStateOf(core.prefs.refreshRateMode); private set

    fun applyRefreshRateMode(value: String) {
        core.prefs.refreshRateMode = value
        refreshRateMode = core.prefs.refreshRateMode
    }

    /**
     * Changing the home display mode returns to the today tab, which also pops any overlays
     * through selectTab.
     */
    fun applyHomeDisplayMode(value: String) {
        core.prefs.homeDisplayMode = value
        selectTab("today")
    }

    /** 解绑本机设备：清服务端凭证与本地账号，回到首页。 */
    fun unbindDevice() {
        core.prefs.clearServerAuth()
        core.prefs.clearUser()
        core.jwApi.clearAccount()
        // The generation bump makes academic requests started under the old account drop their
        // results.
        jwGeneration++
        router?.popAll()
        loggedIn = false
        loginMessage = "已解绑本机"
        phase = AppPhase.READY
        selectTab("today")
    }

    /** 打开绑定账号页；section 记录要进入的分区。 */
    var accountGateSection by mutableStateOf(""); private set
    /**
     * The section is stored before navigating so the account screen can read it when it opens.
     */
    fun openAccountGate(section: String = "") { accountGateSection = section; navigate("account-gate") }

    /** 教务账号的代次：绑定或解绑时加一，旧账号下发出的教务请求据此丢弃结果。 */
    var jwGeneration by mutableLongStateOf(0L); private set

    /** 绑定成功：写入用户并置为已登录。 */
    fun onAccountBound(user: User) {
        // The generation bump comes first so in-flight requests for the previous account are
        // discarded.
        jwGeneration++
        core.prefs.saveUser(user)
        loggedIn = true
        loginMessage = "已绑定教务账号"
    }

    /** 后台用教务账号登录服务器登记本机；失败静默。 */
    fun registerDeviceInBackground(studentId: String, password: String) {
        // Both the result and any exception are discarded; the coroutine belongs to viewModelScope
        // and ends with it.
        viewModelScope.launch {
            runCatching { core.appApi.login(studentId, password) }
        }
    }

    /**
     * Filled from stored endpoints in start, replaced by resolved values in
     * connectBackendInBackground, and set by applyServerAddress.
     */
    var apiBase by mutableStateOf(""); private set
    var xxtBase by mutableStateOf(""); private set
    /**
     * Name of how the server address was resolved, or "manual" after applyServerAddress.
     */
    var via by mutableStateOf(""); private set

    // ── 底部 Dock 与叠层导航 ──
    fun selectTab(route: String) {
        // Routes rejected by isXxtRouteAvailable are ignored without feedback.
        if (!isXxtRouteAvailable(route)) return
        tab = route
        // Any overlays are popped so the new tab's own screen shows.
        router?.popAll()
    }
    fun navigate(route: String) {
        if (!isXxtRouteAvailable(route)) return
        // Tab routes become tab switches instead of pushes.
        if (route in tabRoutes) { selectTab(route); return }
        val currentRouter = router
        // Before attachRouter, the route is kept for later; only the latest such request survives.
        if (currentRouter == null) { pendingRoute = route; return }
        // An id the router does not know is pushed as AppRoute.Unknown rather than dropped.
        if (!currentRouter.navigateId(route)) currentRouter.navigate(AppRoute.Unknown(route))
    }
    /**
     * True only when a router exists and its pop reports true, so callers can fall back to default
     * back handling.
     */
    fun back(): Boolean = router?.pop() == true
    /** 关闭账号页：登录阶段等同于「先进入应用」，否则返回上页。 */
    fun dismissAccountGate() { if (phase == AppPhase.LOGIN) enterWithoutLogin() else back() }

    var unbindBoundStudentId by mutableStateOf(""); private set

    /** 发起解绑：记下已绑定学号并打开解绑反馈页。 */
    fun requestUnbind(boundStudentId: String = "") {
        unbindBoundStudentId = boundStudentId
        navigate("unbind-feedback")
    }
    var schoolEditingProfile by mutableStateOf<SchoolProfile?>(null); private set
    /** 尚未就绪时挂起的待打开路由，就绪后由 [applyPendingWidgetRoute] 消费。 */
    var pendingWidgetRoute by mutableStateOf<String?>(null); private set

    fun openSchoolProfile(profile: SchoolProfile?) {
        schoolEditingProfile = profile
    }

    /** 「先进入应用」：跳过本次登录，以访客身份进入并刷新版本、主色、积分与教务同步。 */
    fun enterWithoutLogin() {
        // Returns early when already READY so repeat taps do not restart the refreshes and syncs.
        if (phase == AppPhase.READY) return
        phase = AppPhase.READY
        busy = false
        tab = "today"
        refreshVersion()
        refreshMonet()
        refreshPointsSummary(force = false)
        runJwAutoSync(force = false)
        // Runs last because applyPendingWidgetRoute does nothing before phase is READY.
        applyPendingWidgetRoute()
    }

    /**
     * Holds one route requested before attachRouter; a later request overwrites it.
     */
    private var pendingRoute: String? = null

    var tab by mutableStateOf("today") // 当前底部 tab 路由
        private set

    /** 按 tab 处理的路由：导航到这些路由时切 tab 而非 push。 */
    val tabRoutes = setOf("today", "week", "settings", "more", "dorm-sign", "grade", "life-services", "xxt-home")

    /** 叠层路由器；attach 之前为 null，期间的导航挂到 pendingRoute。 */
    var router: AppRouter? = null
    /** 当前叠层顶部路由 id。 */
    val overlay: String? get() = router?.topId

    /** 当前 tab 是否为今日/周课表。 */
    val onHomeTab: Boolean get() = tab == "today" || tab == "week"

    /**
     * Replays the pending route on the new router, then clears it so a later attach does not
     * replay it.
     */
    fun attachRouter(target: AppRouter) {
        router = target
        pendingRoute?.let { if (!target.navigateId(it)) target.navigate(AppRoute.Unknown(it)) }
        pendingRoute = null
    }

    var loggedIn by mutableStateOf(false); private set
    var loginMessage by mutableStateOf(""); private set

    /**
     * Carries the old term's week count to the next term and selects that term. It then creates
     * and switches to a new empty schedule named after the term, and bumps data so screens reload.
     */
    fun openNewSemester(): String {
        val store = core.semesterStore
        val multi = core.multiSchedule
        val oldTerm = store.selectedTerm()
        val nextTerm = store.nextTerm(oldTerm)
        store.setTotalWeeks(store.totalWeeks(oldTerm), nextTerm)
        store.setSelectedTerm(nextTerm)
        val meta = multi.create("${store.formatTermLabel(nextTerm)} 课表")
        multi.switchTo(meta.id)
        bumpData()
        return "已开启新学期：${meta.name}（空课程，已复用当前作息与周数）"
    }

    fun applyWebdavAutoSchedule() {
        // Passes the enable flag and the interval in hours from prefs to the backup scheduler.
        WebdavBackupScheduler.apply(getApplication(), core.prefs.webdavAutoEnabled, core.prefs.webdavAutoIntervalHours)
    }

    var jwSyncing by mutableStateOf(false); private set
    var jwSyncMessage by mutableStateOf(""); private set

    /** 教务自动同步：先执行服务端下发的同步命令，没有则按策略自动同步。 */
    fun runJwAutoSync(force: Boolean = false) {
        // jwSyncing works as a single-flight flag: a call made while a sync is running is dropped,
        // not queued.
        if (jwSyncing) return
        jwSyncing = true
        jwSyncMessage = "正在同步教务数据…"
        viewModelScope.launch {
            // A failed command pull counts as no command, so the normal auto sync still runs.
            val cmd = runCatching { core.autoSync.pullServerCommands() }.getOrDefault(false)
            val result = if (cmd) {
                AutoSyncManager.SyncResult(true, "已执行服务端下发的同步命令")
            } else {
                // Runs only when no server command was executed; server commands take precedence.
                core.autoSync.runAutoSync(force)
            }
            jwSyncMessage = if (result.ok) "同步完成：${result.message}" else "同步失败：${result.message}"
            jwSyncing = false
            // Only a sync that changed data triggers a schedule reload.
            if (result.didSync) bumpData()
        }
    }

    /** 用学号和密码登录；成功后保存账号并进入应用。 */
    fun login(studentId: String, password: String, onDone: (Boolean) -> Unit) {
        // Blank input fails at once, without touching busy or the network.
        if (studentId.isBlank() || password.isBlank()) {
            loginMessage = "学号和密码不能为空"
            onDone(false)
            return
        }
        busy = true
        loginMessage = "正在登录…"
        viewModelScope.launch {
            // The trimmed id is sent and saved; the password is used as typed.
            val result = core.appApi.login(studentId.trim(), password)
            if (result.success) {
                core.prefs.saveUser(User(studentId.trim(), password, result.realName))
                loggedIn = true
                loginMessage = result.message.ifEmpty { "登录成功" }
                // On success, the method moves to READY and starts the version refresh, the
                // academic sync and, if enabled, the backup schedule, before consuming any pending
                // route.
                phase = AppPhase.READY
                refreshVersion()
                runJwAutoSync(force = false)
                if (core.prefs.webdavAutoEnabled) applyWebdavAutoSchedule()
                applyPendingWidgetRoute()
                onDone(true)
            } else {
                loginMessage = result.message.ifEmpty { "登录失败" }
                onDone(false)
            }
            // busy is cleared after onDone, in both branches.
            busy = false
        }
    }

    /** 启动：载入端点并决定进入阶段，完成本地调度后在后台连接服务器。 */
    fun start() {
        // busy doubles as a re-entry guard, so start is ignored while a login is in progress.
        if (busy) return
        busy = true
        phase = AppPhase.STARTING
        startupMessage = "正在启动…"
        viewModelScope.launch {
            // Stored endpoints are hydrated first, so apiBase and xxtBase show saved values before
            // network resolution.
            core.endpoints.hydrate()
            apiBase = core.endpoints.apiBase
            xxtBase = core.endpoints.xxtBase
            // A saved academic account decides the phase: present means READY, absent means LOGIN.
            val hasAuth = core.jwApi.loadAccount() != null
            phase = if (hasAuth) AppPhase.READY else AppPhase.LOGIN
            // busy is released before the remaining work, so the UI is not held during scheduling
            // and the backend connect.
            busy = false
            startupMessage = "服务器地址：${apiBase.ifEmpty { "未配置" }}"
            runCatching { syncSchoolProfileSeason() }
            // Both phases set just above satisfy this check, so local scheduling runs whether or
            // not an account is saved.
            if (phase == AppPhase.READY || phase == AppPhase.LOGIN) {
                tab = "today"
                refreshMonet()
                applyWebdavAutoSchedule()
                applyLiveActivitySchedule()
                // syncOnOpen runs in its own child coroutine, so it does not delay the backend
                // connect below.
                viewModelScope.launch { com.cyrovio.schedule.compose.sync.syncOnOpen(this@AppViewModel) }
                scheduleJwDailyRefresh(getApplication())
                applyPendingWidgetRoute()
            }
            // Runs after local setup in the same coroutine, so local UI work never waits on the
            // network.
            connectBackendInBackground()
        }
    }

    /** 解析服务器地址、心跳、自动登录与各项刷新；每一步失败都不影响后续步骤。 */
    private suspend fun connectBackendInBackground() {
        runCatching {
            // Resolved addresses overwrite the hydrated ones; via records the resolution name
            // shown in the startup message.
            val resolution = core.endpoints.resolve()
            apiBase = resolution.apiBase
            xxtBase = resolution.xxtBase
            via = resolution.via.name
            startupMessage = "服务器地址：${resolution.apiBase.ifEmpty { "未配置" }}（${resolution.via.name}）"
        }
        runCatching { heartbeat = core.appApi.heartbeat() }
        runCatching { pointsHeartbeat() }
        runCatching {
            val user = core.prefs.user
            val result = core.appApi.autoLogin(user?.studentId)
            loginMessage = result.message
            // Counts as logged in when the server accepts the auto login or when a user is saved
            // locally, so a saved user stays logged in even if the server refuses.
            loggedIn = result.success || user != null
        }
        runCatching { refreshVersion() }
        runCatching { refreshPointsSummary(force = false) }
        runCatching { runJwAutoSync(force = false) }
        runCatching { repo.jwApi.ensureSessionAlive() }
    }

    /** 仅 READY 态消费 [pendingWidgetRoute]：today/week 切 tab，其余导航。 */
    private fun applyPendingWidgetRoute() {
        if (phase != AppPhase.READY) return
        val r = pendingWidgetRoute ?: return
        // Cleared before opening so the same route is not consumed twice.
        pendingWidgetRoute = null
        if (r == "week" || r == "today") selectTab(r) else navigate(r)
    }

    /** 外部请求打开路由：READY 时立即打开，否则挂起到 [pendingWidgetRoute] 等就绪后消费。 */
    fun requestOpenRoute(route: String) {
        // Blank routes are ignored in every phase.
        if (route.isBlank()) return
        val openDefaultSchedule = route == "today" || route == "week"
        if (phase == AppPhase.READY) {
            if (openDefaultSchedule) selectTab(route) else navigate(route)
        } else {
            // Only the latest request waits; an earlier pending route is overwritten.
            pendingWidgetRoute = route
        }
    }

    fun refreshHeartbeat() {
        viewModelScope.launch { heartbeat = core.appApi.heartbeat() }
    }

    // ── 远程公告 + 版本更新 ──
    var heartbeat by mutableStateOf<AppApi.HeartbeatResult?>(null); private set
    var announcements by mutableStateOf<List<AppApi.Announcement>>(emptyList()); private set
    /** 当前服务器与学号下是否已成功拉到公告。 */
    var announcementsLoaded by mutableStateOf(false); private set
    /**
     * Serializes announcement fetches and report flushes so they never run at the same time on the
     * shared announcement state.
     */
    private val announcementFetchLock = Mutex()
    /**
     * Starting 2 000 ms below zero makes now minus this value at least 2 000, so the first fetch
     * is never throttled, even right after boot.
     */
    private var announcementLastFetchAt = -2_000L
    private var announcementLastBase: String? = null
    private var announcementLastStudent: String? = null
    /**
     * Ids already shown in this process; used to skip repeats and to report each announcement
     * once.
     */
    private val announcementsShownThisLaunch = mutableSetOf<String>()
    /**
     * Stays true until a READY presentation picks something other than a launch-position item.
     */
    private var announcementLaunchPending = true

    /** 当前公告若允许在该推送位显示则返回它，否则返回 null。 */
    fun announcementFor(position: String): AppApi.Announcement? {
        // Returns null unless the list was loaded for the current server and student and the
        // notice is still in it. An item with no position, an empty one or "all" shows anywhere;
        // "launch" shows only at the position it was presented at; any other value shows only at
        // that exact position. For example, a launch item presented at "today" is returned for
        // "today" and null for "week".
        val item = announcementNotice ?: return null
        if (!announcementsLoaded || announcementLastBase != core.endpoints.apiBase ||
            announcementLastStudent != core.prefs.user?.studentId || item !in announcements) return null
        return when (item.position) {
            null, "", "all" -> item
            "launch" -> item.takeIf { position == announcementDisplayPosition }
            else -> item.takeIf { it.position == position }
        }
    }
    var announcementNotice by mutableStateOf<AppApi.Announcement?>(null); private set
    private var announcementDisplayPosition by mutableStateOf<String?>(null)

    fun presentAnnouncement(position: String) {
        // Skips when the list is not loaded for the current server and student, when an update
        // card is showing, or when a notice is already visible at this position.
        if (!announcementsLoaded || updateNotice != null || announcementFor(position) != null ||
            announcementLastBase != core.endpoints.apiBase ||
            announcementLastStudent != core.prefs.user?.studentId) return
        val first = announcementLaunchPending && phase == AppPhase.READY
        announcementDisplayPosition = position
        val next = core.pushSync.nextAnnouncement(announcements, position, first, announcementsShownThisLaunch)
        // The launch flag stays set when the picked item has position "launch"; otherwise it is
        // cleared, including when nothing was picked.
        if (first && next?.position != "launch") announcementLaunchPending = false
        announcementNotice = next
    }

    fun recordAnnouncementShown(item: AppApi.Announcement) {
        // Set.add returns false for a repeat, so each id is marked and reported at most once per
        // process.
        if (!announcementsShownThisLaunch.add(core.pushSync.announcementId(item))) return
        // With no loaded server base there is nowhere to report.
        val base = announcementLastBase ?: return
        core.pushSync.markAnnouncementShown(item, announcements, base)
        // The flush takes the fetch lock, so it never overlaps a fetch or another flush.
        viewModelScope.launch { announcementFetchLock.withLock { flushAnnouncementReports(base) } }
    }

    private suspend fun flushAnnouncementReports(base: String) {
        // Stops if the server changed; the check repeats before each report because every report
        // suspends.
        if (base != core.endpoints.apiBase) return
        core.pushSync.pendingAnnouncementReports(base).forEach { (id, clientId) ->
            if (base != core.endpoints.apiBase) return
            // Acknowledged only when the server confirms, so failed reports stay pending for the
            // next flush.
            if (core.appApi.reportAnnouncementShown(base, id, clientId)) {
                core.pushSync.acknowledgeAnnouncementReport(id, clientId, base)
            }
        }
    }

    fun dismissAnnouncement() { announcementNotice = null }

    var version by mutableStateOf<AppApi.VersionInfo?>(null); private set
    var updateNotice by mutableStateOf<PushNotice.Update?>(null); private set
    /**
     * Last version code prompted in this process; it stops the per-minute poll from showing the
     * same card again after dismissal.
     */
    private var updatePromptShownVersion = 0

    /** 版本轮询任务。 */
    private var pushPollJob: Job? = null

    /** 网课后端版本信息。 */
    var xxtBackendVersion by mutableStateOf<XxtApi.BackendVersionResult?>(null); private set
    fun refreshXxtBackendVersion() { viewModelScope.launch { xxtBackendVersion = core.xxtApi.getBackendVersion() } }

    // ── 分享链接 + 积分 ──
    /** 服务端下发的分享链接。 */
    var shareLinks by mutableStateOf<AppApi.ShareLinks?>(null); private set
    /** 积分概况。 */
    var pointsSummary by mutableStateOf<PointsApi.Summary?>(null); private set

    /** 写入外部拿到的积分概况；null 时保持原值。 */
    fun applyPointsSummary(summary: PointsApi.Summary?) {
        // A null summary keeps the shown value.
        if (summary != null) pointsSummary = summary
    }

    // ── 安装包下载更新 ──
    /** 安装包下载进度态。 */
    data class ApkDownloadState(
        val sourceUrl: String = "",
        val versionCode: Int? = null,
        val running: Boolean = false,
        val downloaded: Long = 0L,
        val total: Long = 0L,
        /** 非空 = 上次失败原因（错误态）。 */
        val error: String = "",
        /** 下载完成，等待安装。 */
        val ready: Boolean = false,
        val needPermission: Boolean = false,
    )
    /**
     * internal set lets runApkDownload update progress; every update replaces the whole state
     * through copy.
     */
    var apkDownload by mutableStateOf(ApkDownloadState()); internal set
    /**
     * Kept so startApkDownload can see an active download and refuse a second one.
     */
    private var apkDownloadJob: Job? = null

    fun refreshAnnouncements() {
        viewModelScope.launch { fetchAnnouncements() }
    }

    /**
     * force defaults to true, so only callers passing false get the 2-second throttle.
     */
    suspend fun fetchAnnouncements(force: Boolean = true): Boolean = announcementFetchLock.withLock {
        val student = core.prefs.user?.studentId
        val base = core.endpoints.apiBase
        val now = SystemClock.elapsedRealtime()
        // 同服务器同学号 2 秒内不重复拉取。
        if (!force && announcementsLoaded && base == announcementLastBase &&
            student == announcementLastStudent && now - announcementLastFetchAt < 2_000L) return@withLock true
        val rows = core.appApi.getAnnouncements(student)
        // A null result means the fetch failed, and the list, the loaded flag and the visible
        // notice are all cleared.
        if (rows == null) {
            announcementsLoaded = false
            announcements = emptyList()
            announcementNotice = null
            return@withLock false
        }
        // If the server or student changed during the request, the rows are discarded and the
        // previous state stays.
        if (base != core.endpoints.apiBase || student != core.prefs.user?.studentId) return@withLock false
        core.pushSync.syncAnnouncements(rows)
        announcements = rows
        announcementsLoaded = true
        announcementLastFetchAt = SystemClock.elapsedRealtime()
        announcementLastBase = base
        // The flush has to wait for this lock, so it starts only after this fetch returns.
        viewModelScope.launch { announcementFetchLock.withLock { flushAnnouncementReports(base) } }
        announcementLastStudent = student
        true
    }

    // ── 服务器下发的账号消息 ──
    // 按消息范围节流：60 秒内只拉一次。
    private var lastInboxScope: String? = null
    private val inboxFetchLock = Mutex()
    /**
     * Same offset idea as for announcements: the first inbox fetch is never throttled.
     */
    private var lastInboxFetchAt = -60_000L

    /** 拉取一次服务器消息并合并本地游标；范围未切换时复用上次结果。 */
    suspend fun fetchInbox(force: Boolean = false): Boolean = inboxFetchLock.withLock {
        val scope = core.messageStore.scope()
        val now = SystemClock.elapsedRealtime()
        // Within 60 s for the same scope, the last merge is reused and no request is sent.
        if (!force && scope == lastInboxScope && now - lastInboxFetchAt < 60_000) return@withLock true
        val rows = core.appApi.getInbox(core.endpoints.apiBase, core.prefs.user?.studentId)
            ?: return@withLock false
        // A scope switch during the request discards the rows, so messages are not merged into the
        // wrong scope.
        if (scope != core.messageStore.scope()) return@withLock false
        core.messageStore.mergeRemote(scope, rows)
        lastInboxScope = scope
        lastInboxFetchAt = SystemClock.elapsedRealtime()
        true
    }

    fun refreshVersion() {
        viewModelScope.launch { version = core.appApi.getVersion(core.prefs.user?.studentId) }
    }

    /** 每分钟轮询一次版本推送；已在运行则不重复启动。 */
    fun startPushPolling() {
        // Idempotent while the job is active.
        if (pushPollJob?.isActive == true) return
        pushPollJob = viewModelScope.launch {
            while (isActive) {
                // Failures are swallowed so one bad poll does not end the loop; after cancellation
                // the loop stops at delay or at the isActive check.
                runCatching { pollPushOnce() }
                delay(PUSH_POLL_INTERVAL_MS)
            }
        }
    }

    fun stopPushPolling() {
        pushPollJob?.cancel()
        pushPollJob = null
    }

    private suspend fun pollPushOnce() {
        // 只拉版本信息，满足条件时弹更新卡。
        val student = core.prefs.user?.studentId
        // A null version result leaves both version and the update card unchanged.
        core.appApi.getVersion(student)?.let { v ->
            version = v
            // A card is shown only when pushSync approves the remote code against the installed
            // one and this code was not already prompted in this process; the code is recorded
            // before the card is set.
            if (core.pushSync.shouldPromptVersion(v.versionCode, core.deviceInfo.appVersionCode) &&
                updatePromptShownVersion != v.versionCode
            ) {
                updatePromptShownVersion = v.versionCode
                updateNotice = PushNotice.Update(
                    v.versionCode,
                    v.versionName,
                    v.title.ifEmpty { "发现新版本" },
                    v.message,
                )
            }
        }
    }

    /** 关闭更新卡；ignoreVersion 时记下该版本不再提示。 */
    fun dismissUpdateNotice(ignoreVersion: Boolean) {
        val notice = updateNotice
        updateNotice = null
        // Only an explicit ignore persists the version; a plain close lets a later launch prompt
        // again.
        if (ignoreVersion && notice != null) core.pushSync.markVersionPrompted(notice.versionCode)
    }

    fun markUpdatePrompted(versionCode: Int) {
        core.pushSync.markVersionPrompted(versionCode)
    }

    /** 下载更新安装包；已在下载时忽略。 */
    fun startApkDownload(context: Context, url: String) {
        // A blank url replaces the state with an error state, dropping any earlier progress.
        if (url.isBlank()) {
            apkDownload = ApkDownloadState(error = "下载地址为空，请稍后重试。")
            return
        }
        if (apkDownloadJob?.isActive == true) return // 已在下载，避免重复连点起多份
        // The application context is passed on, so the download holds no reference to the caller's
        // context.
        val appContext = context.applicationContext
        // 仅当 version.updateUrl 正是本次下载源时记下 versionCode，安装前据此校验。
        val versionCode = version?.takeIf { it.updateUrl == url }?.versionCode
        apkDownload = ApkDownloadState(sourceUrl = url, versionCode = versionCode, running = true)
        // Runs in viewModelScope, so leaving the calling screen does not stop the download.
        apkDownloadJob = viewModelScope.launch {
            runApkDownload(appContext, this@AppViewModel, url, versionCode)
        }
    }

    /** 安装已下载的包；版本已变或包失效时返回提示文案，成功返回 null。 */
    fun installDownloadedApk(context: Context): String? {
        val appContext = context.applicationContext
        val currentVersion = version
        // With no version info the check is skipped, and any existing file is installed.
        if (currentVersion != null) {
            val downloaded = apkDownload.versionCode
            // Rejects when no code was recorded, when the code changed, or when the update url no
            // longer matches the downloaded source. For example, a recorded 42 with a current
            // version of 43 fails.
            if (downloaded == null || currentVersion.versionCode != downloaded || currentVersion.updateUrl != apkDownload.sourceUrl) {
                apkDownload = apkDownload.copy(error = "更新版本已变化，请重新下载。", ready = false)
                return "更新版本已变化，请重新下载。"
            }
        }
        val file = ApkUpdater.apkFile(appContext)
        // A missing or empty file fails, and the same message goes to both the state and the
        // return value.
        if (!file.exists() || file.length() <= 0L) {
            apkDownload = apkDownload.copy(error = "安装包已失效，请重新下载。", ready = false)
            return "安装包已失效，请重新下载。"
        }
        return try {
            ApkUpdater.launchInstaller(appContext, file)
            // Launching the installer only clears ready and any error; the outcome of the install
            // is not observed here.
            apkDownload = apkDownload.copy(ready = false, error = "")
            null
        } catch (error: ApkUpdateException) {
            val message = error.message ?: "调起安装失败，请重试。"
            apkDownload = apkDownload.copy(error = message)
            message
        }
    }

    /** 拉取分享链接；失败时保持原值。 */
    fun loadShareLinks() {
        viewModelScope.launch {
            // A thrown error or a null result both leave the previous links in place.
            val got = runCatching { core.appApi.getShareLinks() }.getOrNull() ?: return@launch
            shareLinks = got
        }
    }

    /** 网盘下载地址：优先匹配网盘链接，其次主链接，最后用内置地址。 */
    fun panDownloadLink(): String {
        val links = shareLinks?.links
        // An id match is preferred over a url match. If the chosen link has an empty url,
        // primaryUrl is used, and after that the built-in address.
        val link = links?.firstOrNull {
            it.id.contains("lanzou") || it.id.contains("pan123")
        } ?: links?.firstOrNull {
            it.url.contains("lanzouv") || it.url.contains("123pan")
        }
        return link?.url?.takeIf { it.isNotEmpty() }
            ?: shareLinks?.primaryUrl?.takeIf { it.isNotEmpty() }
            ?: "https://download.example/schedule-app"
    }

    /** 刷新积分概况：平时走 10 分钟缓存，force 时总是重新拉取。 */
    fun refreshPointsSummary(force: Boolean = false) {
        viewModelScope.launch {
            // The cache reads and writes prefs under the "points_summary" key; a new wrapper is
            // made on each call.
            val cache = TimedCache(core.prefs)
            val policy = if (force) CachePolicy.Always else CachePolicy.Minutes(10)
            val result = cache.loadCached(
                key = "points_summary",
                policy = policy,
                decode = { PointsCacheCodec.decodeSummary(it) },
                fetch = { fetchPointsSummary(this@AppViewModel) },
                encode = { PointsCacheCodec.encodeSummary(it) },
                accept = { it.ok },
                errorText = { it.message },
            ).data
            // Null data keeps the summary already shown.
            if (result != null) pointsSummary = result
        }
    }

    /** 绑定邮箱；学号不匹配本机时先登记本机学号再重试，仍失败则不带学号绑定。 */
    suspend fun bindEmailSafe(email: String, studentId: String?, code: String? = null): PointsApi.EmailBindResult {
        // Blank or whitespace-only student id and code are treated as absent.
        val st = studentId?.trim()?.takeIf { it.isNotEmpty() }
        val pw = code?.trim()?.takeIf { it.isNotEmpty() }
        if (st == null) return core.pointsApi.bindEmail(email, null, pw)
        var last = core.pointsApi.bindEmail(email, st, pw)
        // Retries only on a device mismatch; any other failure is returned as is.
        if (last.ok || !isDeviceMismatch(last)) return last
        val regist = core.appApi.registerDeviceStudent(st)
        if (regist.success) {
            last = core.pointsApi.bindEmail(email, st, pw)
            if (last.ok) return last
        }
        // As a last resort the bind runs without a student id, and on success its message is
        // rewritten to include the registration reply.
        val fallback = core.pointsApi.bindEmail(email, null, pw)
        if (fallback.ok) {
            return fallback.copy(message = "邮箱已绑定（服务器还没登记这台设备的学号：${regist.message}）")
        }
        // If the fallback also fails, the student-bound attempt's result is returned, not the
        // fallback's.
        return last
    }

    /** 解绑邮箱；学号不匹配本机时先登记本机学号再重试，仍失败则不带学号解绑。 */
    suspend fun unbindEmailSafe(studentId: String?): PointsApi.EmailBindResult {
        val st = studentId?.trim()?.takeIf { it.isNotEmpty() } ?: return core.pointsApi.unbindEmail(null)
        val first = core.pointsApi.unbindEmail(st)
        if (first.ok || !isDeviceMismatch(first)) return first
        val regist = core.appApi.registerDeviceStudent(st)
        if (regist.success) {
            val retry = core.pointsApi.unbindEmail(st)
            if (retry.ok) return retry
        }
        // Unlike binding, the result without a student id is returned whether or not it succeeds.
        return core.pointsApi.unbindEmail(null)
    }

    /** 仅 403 且提示学号不匹配时才值得登记本机后重试。 */
    private fun isDeviceMismatch(result: PointsApi.EmailBindResult) =
        result.httpStatus == 403 && (result.message.contains("学号不匹配") || result.message.contains("DEVICE_MISMATCH"))

    /** 上报一次积分心跳；失败静默。 */
    fun pointsHeartbeat() {
        viewModelScope.launch { runCatching { core.pointsApi.pointsHeartbeat() } }
    }

    /** 按设置注册或取消实时活动的 Worker 与调度。 */
    fun applyLiveActivitySchedule() {
        val app = getApplication<Application>()
        // Errors from the worker or scheduler calls are swallowed.
        runCatching {
            val enabled = core.prefs.liveActivityEnabled
            LiveActivityWork.apply(app, enabled)
            if (enabled) LiveActivityScheduler.reschedule(app)
            else LiveActivityScheduler.cancelAll(app)
        }
    }

    // ── 服务器地址 ──
    suspend fun applyServerAddress(api: String, xxt: String): Boolean {
        // Only when the endpoints accept the manual values are the shown bases replaced and a
        // heartbeat refreshed; otherwise state is untouched.
        val applied = core.endpoints.applyManual(api, xxt)
        if (applied) {
            apiBase = core.endpoints.apiBase
            xxtBase = core.endpoints.xxtBase
            via = "manual"
            refreshHeartbeat()
        }
        return applied
    }

    fun applyImportedCourses(
        imported: List<JwApi.ImportedCourse>,
        term: String,
        semesterStart: String? = null,
        totalWeeks: Int? = null,
        timeSlots: List<TimeSlot>? = null,
        replace: Boolean = false,
    ): Int {
        // An empty import returns 0 and leaves courses, term selection and semester settings
        // untouched.
        if (imported.isEmpty()) return 0
        val store = core.courseStore
        val semStore = core.semesterStore
        val oldCourses = store.courses()
        // The colour assigner is seeded with the target term's existing courses.
        val newColor = store.createCourseColorAssigner(store.filterByTerm(oldCourses, term))
        // Default week list for imported courses that have none. For example, a totalWeeks of 18
        // gives weeks 1..18; a null totalWeeks falls back to the term's stored count.
        val fullWeeks = (1..(totalWeeks ?: semStore.totalWeeks(term))).toList()
        val importedCourses = imported.map {
            // The day is clamped to 1..7, the start to at least 1, and the end to at least the
            // clamped start. For example, day 9 with start 0 and end 0 becomes day 7, sections
            // 1..1.
            Course(store.generateId(), it.name, it.teacher, it.position,
                it.day.coerceIn(1, 7), it.startSection.coerceAtLeast(1),
                it.endSection.coerceAtLeast(it.startSection.coerceAtLeast(1)),
                newColor(it.name), weeks = it.weeks.ifEmpty { fullWeeks }, term = term)
        }
        val sameTerm = store.filterByTerm(oldCourses, term)
        // Other-term courses are found by id so they are saved back unchanged.
        val sameTermIds = sameTerm.map { it.id }.toHashSet()
        val otherTerm = oldCourses.filter { it.id !in sameTermIds }
        // In replace mode the term's old courses are dropped; otherwise they are merged with the
        // imported ones.
        val replacePool = if (replace) emptyList() else sameTerm
        val mergedSameTerm = store.mergeDuplicateCourses(replacePool + importedCourses)
        store.saveCourses(otherTerm + mergedSameTerm)
        semStore.setSelectedTerm(term)
        if (semesterStart != null) semStore.setSemesterStart(semesterStart, term)
        if (totalWeeks != null) semStore.setTotalWeeks(totalWeeks, term)
        if (!timeSlots.isNullOrEmpty()) store.saveTimeSlots(timeSlots, term)
        core.autoSync.resetScheduleLowFreqState()
        bumpData()
        // Returns how many courses the term gained, floored at 0. For example, 10 existing plus 12
        // imported merging to 15 gives 5, while replace mode with 12 merged gives 12.
        return (mergedSameTerm.size - replacePool.size).coerceAtLeast(0)
    }

    /** 当前学期课表的 ICS 导出内容。 */
    fun buildIcsExport(): String {
        val term = core.semesterStore.selectedTerm()
        val courses = core.courseStore.filterByTerm(core.courseStore.courses(), term)
        val timeline = core.courseStore.timeSlots()
        // Without a stored start date, the guessed term-start Monday is used as a string.
        val start = core.semesterStore.semesterStart(term) ?: semesterFallbackStart.toString()
        return IcsCodec.export(
            courses, timeline, start, "AHUT $term", core.semesterStore.totalWeeks(term),
        )
    }

    /** 当前学期课表的文本导出。 */
    fun buildTextExport(): String {
        val term = core.semesterStore.selectedTerm()
        val courses = core.courseStore.filterByTerm(core.courseStore.courses(), term)
        val timeline = core.courseStore.timeSlots()
        return buildString {
            appendLine("课表 · ${core.semesterStore.formatTermLabel(term)}")
            appendLine("共 ${courses.size} 门课程")
            appendLine()
            // Sorted by day, then by start section.
            courses.sortedWith(compareBy({ it.day }, { it.startSection })).forEach { course ->
                val sec = core.courseStore.formatSectionRange(course.startSection, course.endSection)
                val start = PeriodTimeline.slotFor(timeline, course.startSection)?.startTime ?: ""
                val end = PeriodTimeline.slotFor(timeline, course.endSection)?.endTime ?: ""
                // The time range appears only when both ends found a slot; otherwise it is
                // omitted.
                val timeRange = if (start.isNotEmpty() && end.isNotEmpty()) "$start-$end " else ""
                // Maps days 1..7 to weekday characters; an out-of-range day prints its number
                // instead.
                val dayLabel = "一二三四五六日".getOrNull(course.day - 1) ?: course.day
                append("周$dayLabel $sec $timeRange${course.name}")
                if (course.position.isNotEmpty()) append(" @${course.position}")
                if (course.teacher.isNotEmpty()) append(" ${course.teacher}")
                // An empty week list prints as week 1.
                val weeks = course.weeks.ifEmpty { listOf(1) }
                appendLine(" [${core.courseStore.formatWeeksShort(weeks)}]")
            }
        }
    }

    // ── 网课（学习通）：签到 + 作业/考试 ──
    var xxtSignTarget by mutableStateOf<XxtApi.XxtActivity?>(null); private set
    var xxtWorkTarget by mutableStateOf<XxtDetailTarget?>(null); private set
    var xxtExamTarget by mutableStateOf<XxtDetailTarget?>(null); private set

    fun openXxtSign(activity: XxtApi.XxtActivity) {
        // The target is set before navigating so the screen sees it when it opens; the work and
        // exam openers follow the same order.
        xxtSignTarget = activity
        navigate("xxt-sign")
    }

    fun openXxtWork(taskrefId: String, title: String) {
        xxtWorkTarget = XxtDetailTarget(taskrefId, title)
        navigate("xxt-work-detail")
    }

    fun openXxtExam(taskrefId: String, title: String) {
        xxtExamTarget = XxtDetailTarget(taskrefId, title)
        navigate("xxt-exam-detail")
    }
}
