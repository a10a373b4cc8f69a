package com.cyrovio.schedule.compose.nav

/**
 * 覆盖页路由：每个页面一个 data object，[id] 为稳定的路径 id（与 `Routes.all`、小部件/通知
 * 传入的 `ahut_widget_route` 一致）。未登记的 id 以 [Unknown] 承载，不会丢失。
 */
sealed class AppRoute(val id: String) {
    data object AccountGate : AppRoute("account-gate")
    data object Profile : AppRoute("profile")
    data object DeviceBind : AppRoute("device-bind")
    data object UnbindFeedback : AppRoute("unbind-feedback")
    data object Stats : AppRoute("stats")
    data object GlobalSearch : AppRoute("global-search")
    data object Voice : AppRoute("voice")
    data object CourseManage : AppRoute("course-manage")
    data object CourseDetail : AppRoute("course-detail")
    data object CourseSearch : AppRoute("search")
    data object Exam : AppRoute("exam")
    data object AttendanceSignin : AppRoute("signin")
    data object ScheduleImport : AppRoute("schedule-import")
    data object ScheduleExport : AppRoute("schedule-export")
    data object PosterStudio : AppRoute("poster-studio")
    data object MultiSchedule : AppRoute("multi-schedule")
    data object ShiftSchedule : AppRoute("shift")
    data object LiveActivity : AppRoute("live-activity")
    data object CustomEvents : AppRoute("events")
    data object EventEdit : AppRoute("event-edit")
    data object TeacherSchedule : AppRoute("teacher-schedule")
    data object ClassroomSchedule : AppRoute("classroom-schedule")
    data object CourseScheduleQuery : AppRoute("course-schedule")
    data object EmptyClassroom : AppRoute("empty-classroom")
    data object LabSchedule : AppRoute("lab-schedule")
    data object AdminClassSchedule : AppRoute("admin-class-schedule")
    data object TeachingQueries : AppRoute("teaching-queries")
    data object TrainingPlan : AppRoute("training-plan")
    data object TeachingProgress : AppRoute("teaching-progress")
    data object TextbookOrders : AppRoute("textbook-orders")
    data object ScheduleChanges : AppRoute("schedule-changes")
    data object JwAnnouncements : AppRoute("jw-announcements")
    data object CampusInfo : AppRoute("campus-info")
    data object Marketplace : AppRoute("marketplace")
    data object FitnessTest : AppRoute("fitness-test")
    data object DormSignEmail : AppRoute("dorm-sign-email")
    data object Checkin : AppRoute("checkin")
    data object XxtLogin : AppRoute("xxt-login")
    data object XxtCourses : AppRoute("xxt-courses")
    data object XxtCourseChapters : AppRoute("xxt-course-chapters")
    data object XxtCourseDetail : AppRoute("xxt-course-detail")
    data object XxtActivities : AppRoute("xxt-activities")
    data object XxtSign : AppRoute("xxt-sign")
    data object XxtWorks : AppRoute("xxt-works")
    data object XxtWorkDetail : AppRoute("xxt-work-detail")
    data object XxtExams : AppRoute("xxt-exams")
    data object XxtExamDetail : AppRoute("xxt-exam-detail")
    data object XxtNotices : AppRoute("xxt-notices")
    data object XxtFriends : AppRoute("xxt-friends")
    data object XxtPresets : AppRoute("xxt-presets")
    data object XxtAutoSign : AppRoute("xxt-auto-sign")
    data object XxtInbox : AppRoute("xxt-inbox")
    data object TimeSlots : AppRoute("timeslots")
    data object TermSettings : AppRoute("term-settings")
    data object SemesterSettings : AppRoute("semester-settings")
    data object HolidaySettings : AppRoute("holiday-settings")
    data object ReminderSettings : AppRoute("reminder-settings")
    data object ReminderRules : AppRoute("reminder-rules")
    data object NotificationHistory : AppRoute("notification-history")
    data object WidgetGuide : AppRoute("widget")
    data object DockSettings : AppRoute("dock")
    data object ThemeSettings : AppRoute("theme")
    data object BackgroundSettings : AppRoute("background")
    data object ServerEndpoints : AppRoute("server-endpoints")
    data object WebdavBackup : AppRoute("webdav-backup")
    data object LocalBackup : AppRoute("local-backup")
    data object SchoolPicker : AppRoute("school-picker")
    data object SchoolProfile : AppRoute("school-profile")
    data object Announcements : AppRoute("announcements")
    data object Messages : AppRoute("messages")
    data object Feedback : AppRoute("feedback")
    data object Update : AppRoute("update")
    data object Share : AppRoute("share")
    data object Donate : AppRoute("donate")
    data object DeveloperInfo : AppRoute("developer-info")
    data object About : AppRoute("about")
    data object Changelog : AppRoute("changelog")
    data object Help : AppRoute("help")
    data object SignInLogs : AppRoute("signin-logs")
    data object DataLogs : AppRoute("data-logs")
    data object Debug : AppRoute("debug")

    /** 未登记的 id：容错占位，不进 [all]。 */
    data class Unknown(val rawId: String) : AppRoute(rawId)

    companion object {
        /** 全部已登记路由（不含 [Unknown]）。 */
        val all: List<AppRoute> by lazy {
            listOf(
                AccountGate,
                Profile,
                DeviceBind,
                UnbindFeedback,
                Stats,
                GlobalSearch,
                Voice,
                CourseManage,
                CourseDetail,
                CourseSearch,
                Exam,
                AttendanceSignin,
                ScheduleImport,
                ScheduleExport,
                PosterStudio,
                MultiSchedule,
                ShiftSchedule,
                LiveActivity,
                CustomEvents,
                EventEdit,
                TeacherSchedule,
                ClassroomSchedule,
                CourseScheduleQuery,
                EmptyClassroom,
                LabSchedule,
                AdminClassSchedule,
                TeachingQueries,
                TrainingPlan,
                TeachingProgress,
                TextbookOrders,
                ScheduleChanges,
                JwAnnouncements,
                CampusInfo,
                Marketplace,
                FitnessTest,
                DormSignEmail,
                Checkin,
                XxtLogin,
                XxtCourses,
                XxtCourseChapters,
                XxtCourseDetail,
                XxtActivities,
                XxtSign,
                XxtWorks,
                XxtWorkDetail,
                XxtExams,
                XxtExamDetail,
                XxtNotices,
                XxtFriends,
                XxtPresets,
                XxtAutoSign,
                XxtInbox,
                TimeSlots,
                TermSettings,
                SemesterSettings,
                HolidaySettings,
                ReminderSettings,
                ReminderRules,
                NotificationHistory,
                WidgetGuide,
                DockSettings,
                ThemeSettings,
                BackgroundSettings,
                ServerEndpoints,
                WebdavBackup,
                LocalBackup,
                SchoolPicker,
                SchoolProfile,
                Announcements,
                Messages,
                Feedback,
                Update,
                Share,
                Donate,
                DeveloperInfo,
                About,
                Changelog,
                Help,
                SignInLogs,
                DataLogs,
                Debug,
            )
        }

        private val byId: Map<String, AppRoute> by lazy { all.associateBy { it.id } }

        /** id → 路由对象；未登记返回 null。 */
        fun fromId(id: String): AppRoute? = byId[id]

        /** 路由栈 → id 列表（底→顶）。 */
        fun idsOf(routes: List<AppRoute>): List<String> = routes.map { it.id }

        /** id 列表 → 路由栈；未登记的 id 成为 [Unknown]，往返不变。 */
        fun routesFromIds(ids: List<String>): List<AppRoute> = ids.map { fromId(it) ?: Unknown(it) }
    }
}
