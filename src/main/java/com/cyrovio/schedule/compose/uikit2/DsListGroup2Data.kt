package com.cyrovio.schedule.compose.uikit2

/** 列表分组数据：可选标题及所属的列表项。 */
data class DsListGroup2Data(
    val id: String,
    val title: String? = null,
    val items: List<DsListItemData>,
)
