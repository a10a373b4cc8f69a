package com.cyrovio.schedule.compose.uikit2

/**
 * 预览分区，展示组件目录中的一个分类。
 *
 * @property id 分区ID
 * @property title 分区标题
 * @property note 分区说明
 * @property entries 预览条目列表
 */
data class DsPreviewSection(
    val id: String,
    val title: String,
    val note: String = "",
    val entries: List<DsPreviewEntry>,
)
