/*
 * Declares ten fixed category constants in the navigation package.
 */
package com.cyrovio.schedule.compose.nav

enum class NavGroup {
    Account,
    ScheduleData,
    QuerySchedule,
    QueryAcademic,
    LifeService,
    XuexiTong,
    Settings,
    Support,
    About,
    Debug,
}
