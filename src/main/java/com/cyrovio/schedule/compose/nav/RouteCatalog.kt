/*
 * Keeps a typed catalog of overlay-page routes, each paired with a NavGroup, alongside the
 * bottom-tab ids and the registered ids that are not pages, and answers lookups against them. Id
 * lookups go to AppRoute.fromId. Titles come from a local literal map first and then
 * Routes.titleOf. Groups come from a map built once from the catalog. Stack serialization and
 * layer keys are passed straight through to AppRoute and module-level functions. audit compares
 * the catalog, AppRoute.all and the registered ids with plain string and set operations and
 * returns one message per inconsistency found.
 */
package com.cyrovio.schedule.compose.nav

import com.cyrovio.schedule.compose.ui.Routes

/**
 * [RouteEntry] + [RouteCatalog.audit]：强类型的覆盖页路由目录，
 * 并用纯 JVM 的字符串/集合比较校验目录自洽（重复、孤立、冲突）。
 */
object RouteCatalog {

    /** 底 Tab 顶层模块 id。 */
    val tabIds: Set<String> = setOf(
        "today", "week", "settings", "more", "grade",
        "life-services", "dorm-sign", "xxt-home",
    )

    /**
     * Routes.all 里登记、但并非页面路由（[AppRoute]）也非底 Tab 的 id：
     *  - login
     * 其他任何登记 id 都应当是路由对象或底 Tab。
     */
    val nonRouteIds: Set<String> = setOf("login")

    /**
     * 全部覆盖页路由条目（按语义分组成树形目录）。
     * 注意：未把 [Unknown] 计入——Unknown 是容错占位，不是可注册的页面。
     */
    val all: List<RouteEntry> = listOf(
        // 账号
        RouteEntry(AppRoute.AccountGate, NavGroup.Account),
        RouteEntry(AppRoute.Profile, NavGroup.Account),
        RouteEntry(AppRoute.DeviceBind, NavGroup.Account),
        RouteEntry(AppRoute.UnbindFeedback, NavGroup.Account),
        // 课表与数据
        RouteEntry(AppRoute.Stats, NavGroup.ScheduleData),
        RouteEntry(AppRoute.GlobalSearch, NavGroup.ScheduleData),
        RouteEntry(AppRoute.Voice, NavGroup.ScheduleData),
        RouteEntry(AppRoute.CourseManage, NavGroup.ScheduleData),
        RouteEntry(AppRoute.CourseDetail, NavGroup.ScheduleData),
        RouteEntry(AppRoute.CourseSearch, NavGroup.ScheduleData),
        RouteEntry(AppRoute.Exam, NavGroup.ScheduleData),
        RouteEntry(AppRoute.AttendanceSignin, NavGroup.ScheduleData),
        RouteEntry(AppRoute.ScheduleImport, NavGroup.ScheduleData),
        RouteEntry(AppRoute.ScheduleExport, NavGroup.ScheduleData),
        RouteEntry(AppRoute.PosterStudio, NavGroup.ScheduleData),
        RouteEntry(AppRoute.MultiSchedule, NavGroup.ScheduleData),
        RouteEntry(AppRoute.ShiftSchedule, NavGroup.ScheduleData),
        RouteEntry(AppRoute.LiveActivity, NavGroup.ScheduleData),
        RouteEntry(AppRoute.CustomEvents, NavGroup.ScheduleData),
        RouteEntry(AppRoute.EventEdit, NavGroup.ScheduleData),
        // 查课表（教务网）
        RouteEntry(AppRoute.TeacherSchedule, NavGroup.QuerySchedule),
        RouteEntry(AppRoute.ClassroomSchedule, NavGroup.QuerySchedule),
        RouteEntry(AppRoute.CourseScheduleQuery, NavGroup.QuerySchedule),
        RouteEntry(AppRoute.EmptyClassroom, NavGroup.QuerySchedule),
        RouteEntry(AppRoute.LabSchedule, NavGroup.QuerySchedule),
        RouteEntry(AppRoute.AdminClassSchedule, NavGroup.QuerySchedule),
        // 查学籍
        RouteEntry(AppRoute.TeachingQueries, NavGroup.QueryAcademic),
        RouteEntry(AppRoute.TrainingPlan, NavGroup.QueryAcademic),
        RouteEntry(AppRoute.TeachingProgress, NavGroup.QueryAcademic),
        RouteEntry(AppRoute.TextbookOrders, NavGroup.QueryAcademic),
        RouteEntry(AppRoute.ScheduleChanges, NavGroup.QueryAcademic),
        RouteEntry(AppRoute.JwAnnouncements, NavGroup.QueryAcademic),
        // 日常生活服务
        RouteEntry(AppRoute.CampusInfo, NavGroup.LifeService),
        RouteEntry(AppRoute.Marketplace, NavGroup.LifeService),
        RouteEntry(AppRoute.FitnessTest, NavGroup.LifeService),
        RouteEntry(AppRoute.DormSignEmail, NavGroup.LifeService),
        RouteEntry(AppRoute.Checkin, NavGroup.LifeService),
        // 学习通
        RouteEntry(AppRoute.XxtLogin, NavGroup.XuexiTong),
        RouteEntry(AppRoute.XxtCourses, NavGroup.XuexiTong),
        RouteEntry(AppRoute.XxtCourseChapters, NavGroup.XuexiTong),
        RouteEntry(AppRoute.XxtCourseDetail, NavGroup.XuexiTong),
        RouteEntry(AppRoute.XxtActivities, NavGroup.XuexiTong),
        RouteEntry(AppRoute.XxtSign, NavGroup.XuexiTong),
        RouteEntry(AppRoute.XxtWorks, NavGroup.XuexiTong),
        RouteEntry(AppRoute.XxtWorkDetail, NavGroup.XuexiTong),
        RouteEntry(AppRoute.XxtExams, NavGroup.XuexiTong),
        RouteEntry(AppRoute.XxtExamDetail, NavGroup.XuexiTong),
        RouteEntry(AppRoute.XxtNotices, NavGroup.XuexiTong),
        RouteEntry(AppRoute.XxtFriends, NavGroup.XuexiTong),
        RouteEntry(AppRoute.XxtPresets, NavGroup.XuexiTong),
        RouteEntry(AppRoute.XxtAutoSign, NavGroup.XuexiTong),
        RouteEntry(AppRoute.XxtInbox, NavGroup.XuexiTong),
        // 设置（配置参数与偏好）
        RouteEntry(AppRoute.TimeSlots, NavGroup.Settings),
        RouteEntry(AppRoute.TermSettings, NavGroup.Settings),
        RouteEntry(AppRoute.SemesterSettings, NavGroup.Settings),
        RouteEntry(AppRoute.HolidaySettings, NavGroup.Settings),
        RouteEntry(AppRoute.ReminderSettings, NavGroup.Settings),
        RouteEntry(AppRoute.ReminderRules, NavGroup.Settings),
        RouteEntry(AppRoute.NotificationHistory, NavGroup.Settings),
        RouteEntry(AppRoute.WidgetGuide, NavGroup.Settings),
        RouteEntry(AppRoute.DockSettings, NavGroup.Settings),
        RouteEntry(AppRoute.ThemeSettings, NavGroup.Settings),
        RouteEntry(AppRoute.BackgroundSettings, NavGroup.Settings),
        RouteEntry(AppRoute.ServerEndpoints, NavGroup.Settings),
        RouteEntry(AppRoute.WebdavBackup, NavGroup.Settings),
        RouteEntry(AppRoute.LocalBackup, NavGroup.Settings),
        RouteEntry(AppRoute.SchoolPicker, NavGroup.Settings),
        RouteEntry(AppRoute.SchoolProfile, NavGroup.Settings),
        // 信息与反馈
        RouteEntry(AppRoute.Announcements, NavGroup.Support),
        RouteEntry(AppRoute.Messages, NavGroup.Support),
        RouteEntry(AppRoute.Feedback, NavGroup.Support),
        RouteEntry(AppRoute.Update, NavGroup.Support),
        RouteEntry(AppRoute.Share, NavGroup.Support),
        RouteEntry(AppRoute.Donate, NavGroup.Support),
        // 关于
        RouteEntry(AppRoute.DeveloperInfo, NavGroup.About),
        RouteEntry(AppRoute.About, NavGroup.About),
        RouteEntry(AppRoute.Changelog, NavGroup.About),
        RouteEntry(AppRoute.Help, NavGroup.About),
        // 调试
        RouteEntry(AppRoute.SignInLogs, NavGroup.Debug),
        RouteEntry(AppRoute.DataLogs, NavGroup.Debug),
        RouteEntry(AppRoute.Debug, NavGroup.Debug),
    )

    /** 覆盖页路由 id 列表（按目录顺序，不含 Unknown）。 */
    val overlayIds: List<String> = all.map { it.route.id }

    /**
     * 标题兜底：这些 id 的标题在这用字面量写；
     * 其余统一走 `Routes.titleOf`。
     */
    private val extraTitles: Map<String, String> = mapOf(
        "stats" to "学习统计",
        "global-search" to "搜索",
        "voice" to "语音朗读",
        "reminder-rules" to "提醒规则",
        "xxt-course-detail" to "刷课详情",
        "xxt-discussion" to "学习通讨论",
        "xxt-favorites" to "学习通收藏",
        "xxt-sign-history" to "签到记录",
        "semester-settings" to "学期设置",
        "sync-center" to "同步中心",
    ) + com.cyrovio.schedule.compose.study.STUDY_ROUTES

    /**
     * Built once from all, which must be initialized before this line; object properties
     * initialize top to bottom. associate keeps the last pair for a key, so a duplicated id takes
     * the group of its later entry; audit check (a) reports such duplicates.
     */
    private val groupById: Map<String, NavGroup> = all.associate { it.route.id to it.group }

    // ---- 目录查询 ----

    /** 把 id 解析成路由对象（未登记返回 null）。 */
    fun routeFor(id: String): AppRoute? = AppRoute.fromId(id)

    /**
     * 把覆盖页 id 解析成路由对象。
     * - 登记过的 → 对应 data object；
     * - 没登记的 → [AppRoute.Unknown]。
     */
    fun overlayRouteFor(id: String): AppRoute =
        AppRoute.fromId(id) ?: AppRoute.Unknown(id)

    /** 覆盖页路由的 path id。 */
    fun idOf(route: AppRoute): String = route.id

    /**
     * Consults only the literal tabIds set, not AppRoute or Routes, so a new tab must be added
     * there to be recognized.
     */
    fun isTabId(id: String): Boolean = id in tabIds

    /** id 是否登记了覆盖页（不含 Unknown 占位）。 */
    fun isOverlayId(id: String): Boolean = AppRoute.fromId(id) != null

    /** 标题兜底：extraTitles 缺部分回落 `Routes.titleOf`。 */
    fun titleOf(route: AppRoute): String = extraTitles[route.id] ?: Routes.titleOf(route.id)

    /**
     * Any route whose id is not a catalog key falls back to Support instead of failing, so a route
     * missing from all silently lands in that group.
     */
    fun groupOf(route: AppRoute): NavGroup = groupById[route.id] ?: NavGroup.Support

    /**
     * Linear scan that keeps catalog order within the group; a group with no entries yields an
     * empty list.
     */
    fun entriesOf(group: NavGroup): List<RouteEntry> = all.filter { it.group == group }

    // ---- 路由栈序列化（薄委托，保持 id List 签名稳定） ----

    /**
     * overlay 列表 → id 列表。
     * 委托 [AppRoute.idsOf]。
     */
    fun stackToIds(routes: List<AppRoute>): List<String> = AppRoute.idsOf(routes)

    /**
     * id 列表 → overlay 列表。委托 [AppRoute.routesFromIds]。
     */
    fun idsToStack(ids: List<String>): List<AppRoute> = AppRoute.routesFromIds(ids)

    /** id 列表经 idsToStack / stackToIds 往返后是否保持不变。 */
    fun roundTripStable(ids: List<String>): Boolean =
        stackToIds(idsToStack(ids)) == ids

    // ---- 层 key：透传 [navLayerKeys] / [poppedLayerKey] ----

    /** 层 key 的实现在模块级顶层函数里，Catalog 只透传。 */
    fun layerKeys(ids: List<String>): List<String> = navLayerKeys(ids)
    /**
     * Must be given the id stack as it was before the pop, not after; the nullable result of
     * poppedLayerKey is returned unchanged.
     */
    fun poppedLayerKeyFor(idsBeforePop: List<String>): String? = poppedLayerKey(idsBeforePop)

    // ---- 不变量自检 ----
    //   (a) id 重复 —— 目录里同一 id 出现多次。
    //   (b) 路由对象未登记 —— AppRoute 成员没进 all（及反向：目录 id 无对应路由对象）。
    //   (c) 目录登记但不在 Routes.all、也没有标题兜底 —— 页面标题会显示成 id。
    //   (d) Routes.all 有但目录没认领（排除 Tab 与 [nonRouteIds]）—— 会降级成 Unknown。
    //   (e) tab 与覆盖页 id 撞车。
    //
    // audit 是纯 JVM 函数（字符串/集合比较），单测可直调。
    // 入参 registeredIds 可注入，默认取 `Routes.all` 的 id。
    fun audit(registeredIds: Collection<String> = Routes.all.map { it.id }): List<String> {
        // Findings are collected rather than thrown, so a single call reports every problem at
        // once.
        val errors = mutableListOf<String>()

        // Maps each id to the list of its occurrences, so the list size is the count; for example,
        // "stats" listed twice gives a list of size 2.
        val overlayCounts = overlayIds.groupBy { it }

        // (a) 目录里同一 id 出现多次。
        for ((k, v) in overlayCounts) {
            // One message per duplicated id with its count, not one per extra occurrence.
            if (v.size > 1) errors += "目录里 id 重复：$k（${v.size} 次）"
        }
        // (b) 路由对象未登记进目录。
        val sealedIds = AppRoute.all.map { it.id }
        // A List minus a Set still yields a List, so an id repeated in AppRoute.all would produce
        // one message per repeat.
        for (id in sealedIds - overlayIds.toSet()) {
            errors += "路由对象未登记进目录：$id"
        }
        // 反向：目录里有 id 但没有路由对象。
        for (id in overlayIds.toSet() - sealedIds.toSet()) {
            // Both sides are sets here, so each catalog id without a route object is reported
            // once.
            errors += "目录里有 id 但没有对应路由对象：$id"
        }
        // (c) 目录登记了但 Routes.all 里没有、也没有标题兜底。
        val registered = registeredIds.toSet()
        // overlayIds minus a set is still a list, so a duplicated catalog id absent from
        // registered is reported once per occurrence. extraTitles also includes the STUDY_ROUTES
        // entries, so those ids count as having a title fallback.
        for (id in (overlayIds - registered).filterNot { it in extraTitles }) {
            errors += "id 不在 Routes.all 里、也没有标题兜底（页面标题会显示成 id）：$id"
        }
        // (d) Routes.all 里有但目录没认领。
        for (id in registered - overlayIds.toSet() - tabIds - nonRouteIds) {
            // Chained set differences: an id registered in Routes is excused if it is in the
            // catalog, is a tab, or is listed in nonRouteIds. For example, "login" is skipped
            // through nonRouteIds and "today" through tabIds.
            errors += "Routes.all 登记了但目录没认领（会降级成 Unknown）：$id"
        }
        // (e) overlayIds ∩ tabIds 非空：同一 id 既是底 Tab 又被目录登记成覆盖页。
        for (id in overlayIds.intersect(tabIds)) {
            // intersect returns a set, so each colliding id produces one message.
            errors += "同一 id 既是 Tab 又是覆盖页：$id"
        }
        // Messages appear in check order (a) through (e); an empty list means every check passed
        // for the given registeredIds.
        return errors
    }
}
