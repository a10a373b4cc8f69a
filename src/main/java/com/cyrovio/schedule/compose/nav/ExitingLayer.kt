package com.cyrovio.schedule.compose.nav

/** 退场层：已出栈的路由及其渲染 key */
class ExitingLayer(val route: AppRoute, val key: String)
