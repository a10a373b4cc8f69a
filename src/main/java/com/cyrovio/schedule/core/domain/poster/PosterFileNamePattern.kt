package com.cyrovio.schedule.core.domain.poster

/**
 * 单条"课表文件名"模板：[template] 为命名模板，[label] 为展示名称，
 * [exampleHint] 为示例提示。
 */
data class PosterFileNamePattern(
    val id: String,
    val label: String,
    val template: String,
    val exampleHint: String,
)
