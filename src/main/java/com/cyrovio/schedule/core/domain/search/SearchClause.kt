/*
 * Models the conditions of a boolean search query as a sealed set of text, week and document-type
 * clauses, each of which may be negated.
 */
package com.cyrovio.schedule.core.domain.search

/**
 * 布尔查询的条件子句。所有子句均带 [negated]（是否取反）。
 */
sealed interface SearchClause {
    /**
     * Each variant defaults this to false, so a clause is only negated when built that way.
     */
    val negated: Boolean

    /** 文本短语：[field] 为 null 表示不限定字段 */
    data class Text(
        val text: String,
        val field: SearchField? = null,
        override val negated: Boolean = false,
        /** 是否由 "..." 显式包裹 */
        val quoted: Boolean = false
    ) : SearchClause

    data class Week(
        val week: Int,
        override val negated: Boolean = false
    ) : SearchClause

    data class Type(
        val type: SearchDocType,
        override val negated: Boolean = false
    ) : SearchClause
}
