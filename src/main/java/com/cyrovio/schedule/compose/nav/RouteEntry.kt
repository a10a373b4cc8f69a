package com.cyrovio.schedule.compose.nav

/** 路由及其登记进的目录分组。 */
data class RouteEntry(val route: AppRoute, val group: NavGroup)
