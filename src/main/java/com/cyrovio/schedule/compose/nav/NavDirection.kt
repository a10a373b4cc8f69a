package com.cyrovio.schedule.compose.nav

/** 导航方向：Push 前进，Pop 返回 */
enum class NavDirection { Push, Pop }
