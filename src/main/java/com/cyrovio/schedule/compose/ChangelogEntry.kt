package com.cyrovio.schedule.compose

// ---------------------------- 更新日志 ----------------------------

// 一个版本的更新日志条目：版本 + tag + 几条 bullet。
internal data class ChangelogEntry(
    val version: String,
    val tag: String,
    val items: List<String>,
)
