package com.cyrovio.schedule.core.data.campus

/** 进出方向。 */
enum class AccessDirection(val label: String) { IN("进入"), OUT("离开") }
