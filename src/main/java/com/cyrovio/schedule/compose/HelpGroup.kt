package com.cyrovio.schedule.compose

import kotlin.Pair

/** 帮助页分组：标题与条目列表。 */
internal data class HelpGroup(val title: String, val entries: List<Pair<String, String>>)
