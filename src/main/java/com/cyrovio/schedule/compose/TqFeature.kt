package com.cyrovio.schedule.compose

import com.cyrovio.schedule.compose.uikit.DsIcon

/** 功能项数据模型 */
internal data class TqFeature(
    val icon: DsIcon,
    val title: String,
    val desc: String,
    val route: String,
)
