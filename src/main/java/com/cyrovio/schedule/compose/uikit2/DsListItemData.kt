package com.cyrovio.schedule.compose.uikit2

/**
 * 列表项数据类：定义列表项的基本信息。
 *
 * @property id 列表项的唯一标识符
 * @property title 列表项的标题
 * @property desc 列表项的描述文本，可选
 * @property trailingText 列表项右侧的附加文本，可选
 * @property enabled 列表项是否可用，默认为 true
 * @property badge 列表项的徽章文本，可选
 */
data class DsListItemData(
    val id: String,
    val title: String,
    val desc: String? = null,
    val trailingText: String? = null,
    val enabled: Boolean = true,
    val badge: String? = null,
)
