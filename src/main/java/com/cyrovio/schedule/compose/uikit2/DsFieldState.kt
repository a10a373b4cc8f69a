package com.cyrovio.schedule.compose.uikit2

/** 字段状态。 */
enum class DsFieldState { Default, Error, Disabled, Success }
