@file:JvmName("RoutesKt")

package com.cyrovio.schedule.compose.ui

/**
 * 晚寝签到 H5 门户地址。
 */
const val DORM_SIGN_WEB_URL = "https://portal.example/portal/dorm-sign/"
