package com.cyrovio.schedule.compose

import kotlin.collections.emptyList

/** 带标题的信息块，包含若干信息行与备注 */
internal data class InfoBlock(
    val title: String,
    val rows: List<InfoRow> = emptyList(),
    val notes: List<String> = emptyList(),
)
