package com.cyrovio.schedule.compose

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.home.TodayScreen
import com.cyrovio.schedule.compose.home.WeekScreen
import com.cyrovio.schedule.compose.nav.AhutLegacyOverlayScreen
import com.cyrovio.schedule.compose.nav.AhutOverlayScaffold
import com.cyrovio.schedule.compose.nav.AppNavHost
import com.cyrovio.schedule.compose.nav.AppRoute
import com.cyrovio.schedule.compose.nav.LocalAppRouter
import com.cyrovio.schedule.compose.nav.NavGroup
import com.cyrovio.schedule.compose.nav.RouteCatalog
import com.cyrovio.schedule.compose.nav.rememberAppRouter
import com.cyrovio.schedule.compose.nav.rememberNavTransitionState
import com.cyrovio.schedule.compose.platform.UpdatePromptDialog
import com.cyrovio.schedule.compose.poster.PosterStudioRoute
import com.cyrovio.schedule.compose.school.SchoolPickerRoute
import com.cyrovio.schedule.compose.school.SchoolProfileRoute
import com.cyrovio.schedule.compose.search.SearchScreen
import com.cyrovio.schedule.compose.stats.StatsScreen
import com.cyrovio.schedule.compose.voice.VoiceRoute
import com.cyrovio.schedule.compose.ui.AhutTokens
import com.cyrovio.schedule.compose.ui.Routes
import com.cyrovio.schedule.compose.uikit2.ProvideDsA11y
import com.kyant.backdrop.Backdrop

/**
 * 应用根：按 [AppViewModel.phase] 显示启动页、登录页或主界面。
 *
 * 主界面 = 当前底栏 tab 的页面 + 底栏（[dockTabs]）+ 叠层导航（[AppNavHost] 托管的 AppRouter 栈）。
 * 「设置」「更多」两个 tab 是菜单页，列出 [RouteCatalog] 各分组的路由，点一项即打开该页。
 */
@Composable
fun AppRoot(vm: AppViewModel) {
    // 设计系统的密度与动效随系统字号、「移除动画」而变（[ProvideDsA11y]）。
    ProvideDsA11y {
        when (vm.phase) {
            AppPhase.STARTING -> StartingPane(vm)
            AppPhase.LOGIN -> LoginPane(vm)
            AppPhase.READY -> ReadyShell(vm)
        }
    }
}

/** 底栏各 tab 的标签。 */
private val DOCK_TABS: List<DockTabDef> = listOf(
    DockTabDef("today", "今日", "today"),
    DockTabDef("week", "周课表", "week"),
    DockTabDef("grade", "成绩", "grade"),
    DockTabDef("life", "生活", "life-services"),
    DockTabDef("dorm", "晚寝", "dorm-sign"),
    DockTabDef("xxt", "学习通", "xxt-home"),
    DockTabDef("settings", "设置", "settings"),
    DockTabDef("more", "更多", "more"),
)

/** 「设置 → 底栏」里可开关的 tab（「设置」「更多」总在）。 */
internal val dockTabCatalogShown: List<DockTabDef> = DOCK_TABS.filter { it.route != "settings" && it.route != "more" }

/** 设置 tab 列出的分组；其余分组在「更多」。 */
private val SETTINGS_GROUPS = listOf(NavGroup.Settings, NavGroup.Account, NavGroup.About, NavGroup.Debug)
private val MORE_GROUPS = NavGroup.values().filterNot { it in SETTINGS_GROUPS }

private fun groupTitle(group: NavGroup): String = when (group) {
    NavGroup.Account -> "账号"
    NavGroup.ScheduleData -> "课表与数据"
    NavGroup.QuerySchedule -> "查课表（教务网）"
    NavGroup.QueryAcademic -> "查学籍"
    NavGroup.LifeService -> "日常生活服务"
    NavGroup.XuexiTong -> "学习通"
    NavGroup.Settings -> "设置"
    NavGroup.Support -> "信息与反馈"
    NavGroup.About -> "关于"
    NavGroup.Debug -> "调试"
}

/**
 * 底栏显示的 tab：设置键 `campus_dock_tabs`（逗号分隔的路由 id，顺序即底栏顺序）选出的 tab；
 * 未设置时显示全部。「设置」「更多」总在，菜单才进得去。
 */
private fun dockTabs(vm: AppViewModel): List<DockTabDef> {
    val chosen = vm.dockTabs.filter { it in vm.tabRoutes }
    val ids = if (chosen.isEmpty()) DOCK_TABS.map { it.route } else (chosen + listOf("settings", "more")).distinct()
    return ids.mapNotNull { id -> DOCK_TABS.firstOrNull { it.route == id } }
}

@Composable
private fun StartingPane(vm: AppViewModel) {
    Box(Modifier.fillMaxSize()) {
        BackdropContent()
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            AhutLoadingIndicator(vm.startupMessage)
        }
    }
}

/** 登录阶段：学号 + 密码登录（[AppViewModel.login]），或「先进入应用」以访客身份进入。 */
@Composable
private fun LoginPane(vm: AppViewModel) {
    var studentId by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    GlassScreen { backdrop ->
        Column(
            Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Center,
        ) {
            Spacer(Modifier.height(48.dp))
            AhutSectionTitle("登录")
            AhutCard(backdrop) {
                AhutTextField(value = studentId, onValueChange = { studentId = it }, label = "学号", placeholder = "学号")
                Spacer(Modifier.height(8.dp))
                AhutTextField(value = password, onValueChange = { password = it }, label = "密码", placeholder = "密码", secure = true)
                if (vm.loginMessage.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    AhutText(vm.loginMessage, color = palTextHelper, size = 12)
                }
                Spacer(Modifier.height(12.dp))
                AhutButton("登录", { vm.login(studentId, password) {} }, enabled = !vm.busy, fullWidth = true)
                Spacer(Modifier.height(8.dp))
                AhutButton("先进入应用", { vm.enterWithoutLogin() }, variant = AhutButtonVariant.Outline, fullWidth = true)
            }
        }
    }
}

@Composable
private fun ReadyShell(vm: AppViewModel) {
    val router = rememberAppRouter()
    DisposableEffect(router) {
        vm.attachRouter(router)
        onDispose { if (vm.router === router) vm.router = null }
    }
    // 版本推送轮询只在主界面可见时运行。
    DisposableEffect(Unit) {
        vm.startPushPolling()
        onDispose { vm.stopPushPolling() }
    }
    val mainTransition = rememberNavTransitionState(0f)
    val tabs = dockTabs(vm)
    // 没有叠层时，返回键先回到第一个 tab，再交给系统（退出）。
    BackHandler(enabled = !router.hasOverlay && tabs.isNotEmpty() && vm.tab != tabs.first().route) {
        vm.selectTab(tabs.first().route)
    }
    CompositionLocalProvider(LocalAppRouter provides router, LocalAhutBackground provides vm.backgroundState.value,
        LocalGlassSpec provides vm.glassSpecState.value) {
        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                Box(Modifier.fillMaxWidth().weight(1f)) {
                    TabContent(vm, vm.tab)
                }
                DockBar(tabs, vm.tab, onSelect = { vm.selectTab(it) })
            }
            AppNavHost(router = router, mainTransition = mainTransition) { route ->
                // 一页一栏：自带标题栏与返回的页面只铺壁纸，其余套标准顶部栏。
                if (drawsOwnBar(route)) {
                    AhutLegacyOverlayScreen { RouteScreen(vm, route) }
                } else {
                    AhutOverlayScaffold(title = RouteCatalog.titleOf(route), onBack = { vm.back() }) {
                        RouteScreen(vm, route)
                    }
                }
            }
            AnnouncementPrompt(vm, position = vm.overlay ?: vm.tab)
            UpdatePromptDialog(vm)
        }
    }
}

/** 自己画标题栏（标题 + 返回）的叠层页：[RouteScreen] 把返回交给它们的那些、个人资料页，和在页内打开子页的开发者选项与桌面小组件。 */
private fun drawsOwnBar(route: AppRoute): Boolean = when (route) {
    AppRoute.Debug, AppRoute.WidgetGuide, AppRoute.SchoolPicker, AppRoute.SchoolProfile, AppRoute.PosterStudio, AppRoute.DormSignEmail, AppRoute.Profile,
    AppRoute.LocalBackup, AppRoute.ReminderSettings, AppRoute.ReminderRules, AppRoute.NotificationHistory, AppRoute.Voice -> true
    is AppRoute.Unknown -> route.rawId.startsWith("campus-") || route.rawId.startsWith("life-") || route.rawId == "sync-center" ||
        route.rawId in com.cyrovio.schedule.compose.study.STUDY_ROUTES
    else -> false
}

/** 底栏 tab 的页面。 */
@Composable
private fun TabContent(vm: AppViewModel, tab: String) {
    when (tab) {
        "today" -> TodayScreen(vm)
        "week" -> WeekScreen(vm)
        "grade" -> GradesScreen(vm)
        "dorm-sign" -> DormSignScreen(vm)
        "xxt-home" -> XxtHomeTab(vm)
        "life-services" -> LifeServicesScreen(vm)
        "settings" -> RouteHub(vm, "设置", SETTINGS_GROUPS) { SettingsQuickSections(vm, it) }
        "more" -> RouteHub(vm, "更多", MORE_GROUPS, extra = listOf("study" to "学习与社交"))
        else -> GlassScreen { PendingScreen(tab, Routes.titleOf(tab)) }
    }
}

/** 叠层路由对应的页面；页面尚未接入构建的路由显示 [PendingScreen]。 */
@Composable
private fun RouteScreen(vm: AppViewModel, route: AppRoute) {
    val back = { vm.back(); Unit }
    when (route) {
        // 课表
        AppRoute.CourseManage -> CourseManageScreen(vm)
        AppRoute.CourseDetail -> CourseDetailRoute(vm)
        AppRoute.CourseSearch -> CourseSearchScreen(vm)
        AppRoute.Exam -> ExamScreen(vm)
        AppRoute.CustomEvents -> CustomEventsScreen(vm)
        AppRoute.EventEdit -> EventEditRoute(vm)
        AppRoute.MultiSchedule -> MultiScheduleScreen(vm)
        AppRoute.HolidaySettings -> HolidaySettingsScreen(vm)
        AppRoute.ShiftSchedule -> ShiftScheduleScreen(vm)
        AppRoute.TimeSlots -> TimeslotsScreen(vm)
        AppRoute.TermSettings -> TermSettingsScreen(vm)
        AppRoute.SemesterSettings -> SemesterSettingsScreen(vm)
        AppRoute.SchoolPicker -> SchoolPickerRoute(vm, onBack = back)
        AppRoute.SchoolProfile -> SchoolProfileRoute(vm, onBack = back)
        // 导入、导出、海报
        AppRoute.ScheduleImport -> ImportScheduleScreen(vm)
        AppRoute.ScheduleExport -> ExportScheduleScreen(vm)
        AppRoute.PosterStudio -> PosterStudioRoute(vm, onBack = back)
        // 教务
        AppRoute.AccountGate -> AccountGateScreen(vm)
        AppRoute.TeacherSchedule -> TeacherScheduleScreen(vm)
        AppRoute.ClassroomSchedule -> ClassroomScheduleScreen(vm)
        AppRoute.CourseScheduleQuery -> CourseScheduleScreen(vm)
        AppRoute.EmptyClassroom -> EmptyClassroomScreen(vm)
        AppRoute.LabSchedule -> LabScheduleScreen(vm)
        AppRoute.AdminClassSchedule -> AdminClassScheduleScreen(vm)
        AppRoute.TeachingQueries -> TeachingQueriesScreen(vm)
        AppRoute.TrainingPlan -> TrainingPlanScreen(vm)
        AppRoute.TeachingProgress -> TeachingProgressScreen(vm)
        AppRoute.TextbookOrders -> TextbookOrdersScreen(vm)
        AppRoute.ScheduleChanges -> ScheduleChangesScreen(vm)
        AppRoute.JwAnnouncements -> JwAnnouncementsScreen(vm)
        // 学习通
        AppRoute.XxtLogin -> XxtLoginScreen(vm)
        AppRoute.XxtActivities -> XxtActivitiesScreen(vm)
        AppRoute.XxtSign -> XxtSignScreen(vm)
        AppRoute.XxtNotices -> XxtNoticesScreen(vm)
        AppRoute.XxtFriends -> XxtFriendsScreen(vm)
        AppRoute.XxtPresets -> XxtPresetsScreen(vm)
        AppRoute.XxtAutoSign -> XxtAutoSignScreen(vm)
        AppRoute.Unknown("xxt-discussion") -> XxtDiscussionRoute(vm)
        AppRoute.Unknown("xxt-favorites") -> XxtFavoritesRoute(vm)
        AppRoute.Unknown("xxt-sign-history") -> XxtSignHistoryRoute(vm)
        AppRoute.XxtCourses -> XxtCoursesRoute(vm)
        AppRoute.XxtCourseChapters -> XxtBrushRoute(vm)
        AppRoute.XxtCourseDetail -> XxtCourseDetailRoute(vm)
        AppRoute.XxtWorks -> XxtWorksRoute(vm)
        AppRoute.XxtWorkDetail -> XxtWorkDetailRoute(vm)
        AppRoute.XxtExams -> XxtExamsRoute(vm)
        AppRoute.XxtExamDetail -> XxtExamDetailRoute(vm)
        AppRoute.XxtInbox -> XxtInboxRoute(vm)
        // 生活服务、校园
        AppRoute.CampusInfo -> CampusInfoScreen(vm)
        AppRoute.FitnessTest -> FitnessTestScreen(vm)
        is AppRoute.Unknown if route.rawId.startsWith("campus-") -> com.cyrovio.schedule.compose.life2.CampusModuleRoute(route.rawId, onBack = back)
        is AppRoute.Unknown if route.rawId.startsWith("life-") -> com.cyrovio.schedule.compose.life.LifeRoute(vm, route.rawId, onBack = back)
        // 社区与支持
        AppRoute.UnbindFeedback -> UnbindFeedbackScreen(vm)
        AppRoute.AttendanceSignin -> SigninScreen(vm)
        AppRoute.Marketplace -> MarketplaceScreen(vm)
        AppRoute.DormSignEmail -> DormSignEmailScreen(vm, onBack = back)
        AppRoute.ServerEndpoints -> ServerEndpointsScreen(vm)
        AppRoute.Announcements -> AnnouncementsScreen(vm)
        AppRoute.Messages -> MessagesScreen(vm)
        AppRoute.Feedback -> FeedbackScreen(vm)
        AppRoute.Update -> UpdateScreen(vm)
        AppRoute.Donate -> DonateScreen(vm)
        AppRoute.DeveloperInfo -> DeveloperInfoScreen(vm)
        AppRoute.About -> AboutScreen(vm)
        AppRoute.Changelog -> ChangelogScreen(vm)
        AppRoute.Help -> HelpScreen(vm)
        AppRoute.SignInLogs -> SignInLogsScreen(vm)
        AppRoute.DataLogs -> DataLogsScreen(vm)
        AppRoute.Checkin -> CheckinScreen(vm)
        AppRoute.Profile -> ProfileScreen(vm)
        AppRoute.DeviceBind -> DeviceBindScreen(vm)
        AppRoute.Share -> ShareAppScreen(vm)
        AppRoute.Debug -> DebugScreen(vm)
        // 设置、个性化、备份
        AppRoute.LocalBackup -> com.cyrovio.schedule.compose.backupv2.BackupVaultRoute(vm, onBack = back)
        AppRoute.DockSettings -> DockSettingsScreen(vm)
        AppRoute.ThemeSettings -> ThemeSettingsScreen(vm)
        AppRoute.BackgroundSettings -> BackgroundSettingsScreen(vm)
        AppRoute.WebdavBackup -> WebDavBackupScreen(vm)
        is AppRoute.Unknown if route.rawId == "sync-center" -> com.cyrovio.schedule.compose.sync.SyncRoute(vm, onBack = back)
        // 小组件、提醒、通知
        AppRoute.WidgetGuide -> WidgetGuideScreen(vm)
        AppRoute.ReminderSettings -> com.cyrovio.schedule.compose.reminders.ReminderSettingsRoute(vm, onBack = back)
        AppRoute.ReminderRules -> com.cyrovio.schedule.compose.reminders.ReminderRulesRoute(vm, onBack = back)
        AppRoute.NotificationHistory -> com.cyrovio.schedule.compose.notify.NotificationHistoryRoute(vm, onBack = back)
        AppRoute.LiveActivity -> LiveActivityScreen()
        // 报告、统计、搜索、语音
        AppRoute.Stats -> StatsScreen(vm)
        AppRoute.GlobalSearch -> SearchScreen(vm)
        AppRoute.Voice -> VoiceRoute(vm, onBack = back)
        // 学习与社交
        is AppRoute.Unknown if route.rawId in com.cyrovio.schedule.compose.study.STUDY_ROUTES -> com.cyrovio.schedule.compose.study.StudyRoute(vm, route.rawId, onBack = back)
        is AppRoute.Unknown -> PendingScreen(route.id, "未找到页面「${route.id}」")
        else -> PendingScreen(route.id, RouteCatalog.titleOf(route))
    }
}

/**
 * 共用占位页：路由已登记、但它的页面还没有接入构建（或 id 未登记）时显示，写明路由 id。
 */
@Composable
private fun PendingScreen(routeId: String, title: String) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AhutText(title, size = 16, weight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        AhutText("页面暂未开放（$routeId）", color = palTextHelper, size = 12)
    }
}

/** 菜单页：按分组列出 [RouteCatalog.entriesOf] 的路由，点一项打开它。 */
@Composable
private fun RouteHub(vm: AppViewModel, title: String, groups: List<NavGroup>, extra: List<Pair<String, String>> = emptyList(), top: @Composable (Backdrop) -> Unit = {}) {
    GlassScreen { backdrop ->
        Column(
            Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).verticalScroll(rememberScrollState()).padding(bottom = 24.dp),
        ) {
            AhutSectionTitle(title)
            top(backdrop)
            // [extra]：不在目录里的入口（路由 id 到标题），各成一组排在最后。
            val sections = groups.map { g -> groupTitle(g) to RouteCatalog.entriesOf(g).map { it.route.id to RouteCatalog.titleOf(it.route) } } +
                extra.map { it.second to listOf(it) }
            for ((heading, entries) in sections) {
                if (entries.isEmpty()) continue
                AhutText(heading, color = palTextHelper, size = 12, modifier = Modifier.padding(start = 24.dp, top = 8.dp))
                AhutCard(backdrop, contentPadding = 4.dp) {
                    for ((routeId, label) in entries) {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable(role = Role.Button) { vm.navigate(routeId) }
                                .padding(horizontal = 12.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            AhutText(label, size = 14, modifier = Modifier.weight(1f))
                            AhutText("›", color = palTextHelper, size = 16)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun DockBar(tabs: List<DockTabDef>, selected: String, onSelect: (String) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(AhutTokens.glassStrong)
            .windowInsetsPadding(WindowInsets.navigationBars)
            .padding(horizontal = 4.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
    ) {
        for (tab in tabs) {
            val active = tab.route == selected
            Box(
                Modifier
                    .weight(1f)
                    .clickable(role = Role.Tab) { onSelect(tab.route) }
                    .padding(vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                AhutText(
                    tab.label,
                    color = if (active) AhutTokens.primary else palTextHelper,
                    size = 12,
                    weight = if (active) FontWeight.Bold else FontWeight.Normal,
                    maxLines = 1,
                )
            }
        }
    }
}
