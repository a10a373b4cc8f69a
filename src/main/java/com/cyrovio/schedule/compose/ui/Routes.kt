/*
 * Holds the navigation route ids: string constants for the routes that code refers to by name,
 * plus an ordered table that pairs each listed id with a display title. Some ids in the table
 * exist only as inline string literals, so a screen can have a title whether or not it has a
 * constant. titleOf searches that table to turn an id into a screen title and falls back to the
 * raw id, so a route needs an entry here to show a readable name.
 */
package com.cyrovio.schedule.compose.ui

object Routes {
    /**
     * Each value is the exact string that titleOf compares against the table's ids, so changing a
     * value changes the id callers must pass; any stored or hard-coded copy of the old string
     * would then stop matching.
     */
    const val TODAY = "today"
    const val WEEK = "week"
    const val LOGIN = "login"
    const val SETTINGS = "settings"
    const val MORE = "more"
    /**
     * Constant names do not always equal their values, for example IMPORT is "schedule-import" and
     * MULTI is "multi-schedule", so search by the value when tracing a route.
     */
    const val IMPORT = "schedule-import"
    const val MULTI = "multi-schedule"
    const val SEARCH = "search"
    const val HELP = "help"
    const val CHANGELOG = "changelog"
    const val PROFILE = "profile"
    const val ACCOUNT_GATE = "account-gate"
    const val SERVER_ENDPOINTS = "server-endpoints"
    const val HOLIDAY = "holiday-settings"
    const val REMINDER = "reminder-settings"
    const val CHECKIN = "checkin"
    const val EXPORT = "schedule-export"
    const val WEBDAV = "webdav-backup"
    const val LOCAL_BACKUP = "local-backup"
    const val BACKGROUND = "background"
    const val ANNOUNCEMENTS = "announcements"
    const val MARKETPLACE = "marketplace"
    const val LIVE_ACTIVITY = "live-activity"
    const val SHIFT = "shift"

    /**
     * List order is the order titleOf searches, so if an id were listed twice the earlier title
     * would win. Every entry passes bottom = true, so within this table that flag does not tell
     * one route from another. Ids such as "poster-studio" or "exam" are written inline rather than
     * through constants, so renaming one means editing this literal and every other place that
     * uses the same string.
     */
    val all: List<NavRoute> = listOf(
        NavRoute(TODAY, "今日课表", bottom = true),
        NavRoute(WEEK, "周课表", bottom = true),
        NavRoute(LOGIN, "登录", bottom = true),
        NavRoute(ACCOUNT_GATE, "登录 / 绑定", bottom = true),
        NavRoute(SETTINGS, "设置", bottom = true),
        NavRoute(SERVER_ENDPOINTS, "服务器地址", bottom = true),
        NavRoute(ANNOUNCEMENTS, "公告", bottom = true),
        NavRoute(MORE, "更多", bottom = true),
        NavRoute(IMPORT, "导入课表", bottom = true),
        NavRoute(EXPORT, "导出课表", bottom = true),
        NavRoute("poster-studio", "课表海报", bottom = true),
        NavRoute(MULTI, "多课表管理", bottom = true),
        NavRoute(SHIFT, "排班课表", bottom = true),
        NavRoute(LIVE_ACTIVITY, "实时活动", bottom = true),
        NavRoute(WEBDAV, "云备份", bottom = true),
        NavRoute(LOCAL_BACKUP, "本地备份", bottom = true),
        NavRoute("course-manage", "课程管理", bottom = true),
        NavRoute("course-detail", "课程详情", bottom = true),
        NavRoute("exam", "考试安排", bottom = true),
        NavRoute("grade", "成绩查询", bottom = true),
        NavRoute("signin", "考勤签到", bottom = true),
        NavRoute("teacher-schedule", "教师课表", bottom = true),
        NavRoute("classroom-schedule", "教室课表", bottom = true),
        NavRoute("course-schedule", "课程课表", bottom = true),
        NavRoute("empty-classroom", "空教室查询", bottom = true),
        NavRoute("training-plan", "培养方案", bottom = true),
        NavRoute("teaching-progress", "教学进度", bottom = true),
        NavRoute("textbook-orders", "教材征订", bottom = true),
        NavRoute("schedule-changes", "调停课明细", bottom = true),
        NavRoute("jw-announcements", "教务公告", bottom = true),
        NavRoute("teaching-queries", "教学查询", bottom = true),
        NavRoute("lab-schedule", "实验课表查询", bottom = true),
        NavRoute("admin-class-schedule", "行政班级课表", bottom = true),
        NavRoute("fitness-test", "体测计算器", bottom = true),
        NavRoute("campus-info", "校园黄页", bottom = true),
        NavRoute(MARKETPLACE, "校内二手市场", bottom = true),
        NavRoute("signin-logs", "签到日志", bottom = true),
        NavRoute("data-logs", "数据日志", bottom = true),
        NavRoute("life-services", "生活服务", bottom = true),
        NavRoute("dorm-sign", "晚寝签到", bottom = true),
        NavRoute("dorm-sign-email", "晚寝邮箱提醒", bottom = true),
        NavRoute("xxt-home", "学习通主页", bottom = true),
        NavRoute("xxt-login", "学习通登录", bottom = true),
        NavRoute("xxt-courses", "学习通课程", bottom = true),
        NavRoute("xxt-course-chapters", "自动刷课", bottom = true),
        NavRoute("xxt-activities", "待签到活动", bottom = true),
        NavRoute("xxt-sign", "学习通签到", bottom = true),
        NavRoute("xxt-works", "学习通作业", bottom = true),
        NavRoute("xxt-work-detail", "作业详情", bottom = true),
        NavRoute("xxt-exams", "学习通考试", bottom = true),
        NavRoute("xxt-exam-detail", "考试详情", bottom = true),
        NavRoute("xxt-notices", "学习通通知", bottom = true),
        NavRoute("xxt-friends", "学习通好友", bottom = true),
        NavRoute("xxt-presets", "学习通预设资源", bottom = true),
        NavRoute("xxt-auto-sign", "自动签到", bottom = true),
        NavRoute("xxt-inbox", "收件箱", bottom = true),
        NavRoute("timeslots", "作息时间", bottom = true),
        NavRoute("school-picker", "学校作息模板", bottom = true),
        NavRoute("school-profile", "作息详情", bottom = true),
        NavRoute("term-settings", "学期设置", bottom = true),
        NavRoute(HOLIDAY, "节假日与调休", bottom = true),
        NavRoute(REMINDER, "课前提醒", bottom = true),
        NavRoute("events", "自定义日程", bottom = true),
        NavRoute("event-edit", "日程编辑", bottom = true),
        NavRoute("notification-history", "通知历史", bottom = true),
        NavRoute("widget", "桌面小组件", bottom = true),
        NavRoute("dock", "底栏设置", bottom = true),
        NavRoute("theme", "主题外观", bottom = true),
        NavRoute(BACKGROUND, "背景设置", bottom = true),
        NavRoute(CHECKIN, "签到", bottom = true),
        NavRoute("messages", "消息中心", bottom = true),
        NavRoute("feedback", "问题反馈", bottom = true),
        NavRoute("update", "检查更新", bottom = true),
        NavRoute("share", "分享应用", bottom = true),
        NavRoute("donate", "赞赏支持", bottom = true),
        NavRoute("device-bind", "设备解绑", bottom = true),
        NavRoute("unbind-feedback", "申请解绑设备", bottom = true),
        NavRoute(PROFILE, "个人资料", bottom = true),
        NavRoute("debug", "开发者选项", bottom = true),
        NavRoute(HELP, "使用帮助", bottom = true),
        NavRoute(CHANGELOG, "更新日志", bottom = true),
        NavRoute(SEARCH, "课程搜索", bottom = true),
        NavRoute("developer-info", "开发者信息", bottom = true),
        NavRoute("about", "关于", bottom = true),
    )

    /**
     * Runs a linear firstOrNull scan, so each lookup costs time in proportion to the table size.
     * For example, titleOf(WEEK) matches the second entry and returns its title.
     * titleOf("unknown") finds nothing, so the ?. call gives null and the elvis returns "unknown"
     * itself. The result is therefore never null, and an unregistered id is shown as its raw
     * string.
     */
    fun titleOf(id: String): String = all.firstOrNull { it.id == id }?.title ?: id
}
