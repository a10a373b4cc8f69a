package com.cyrovio.schedule.core.domain.search

import java.time.LocalDate

/**
 * 全局搜索文档，纯领域层，无 Android 依赖。
 *
 * @property id 结果跳转唯一键（配合 [type] 路由）
 * @property type 文档类别
 * @property title 展示主标题
 * @property teacher 教师（可搜字段；空串表示无）
 * @property room 教室（可搜字段；空串表示无）
 * @property note 备注（可搜字段；空串表示无）
 * @property subtitle 结果列表副标题，用于消歧
 * @property weeks 周次集
 * @property date 对应日期
 * @property createdAt 创建毫秒
 */
data class SearchDoc(
    val id: String,
    val type: SearchDocType,
    val title: String,
    val teacher: String = "",
    val room: String = "",
    val note: String = "",
    val subtitle: String = "",
    val weeks: List<Int> = emptyList(),
    val date: LocalDate? = null,
    val createdAt: Long = 0L
) {
    /** 取指定字段的文本（供布尔求值用） */
    fun fieldText(field: SearchField): String = when (field) {
        // NAME searches title; subtitle, weeks and date cannot be reached through any SearchField.
        SearchField.NAME -> title
        // A missing teacher, room or note is an empty string, never null.
        SearchField.TEACHER -> teacher
        SearchField.ROOM -> room
        SearchField.NOTE -> note
    }
}
