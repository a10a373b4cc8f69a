/*
 * Structured criteria for narrowing materials, where every field's default means no constraint.
 */
package com.cyrovio.schedule.core.data.study

/** 资料筛选条件。各字段取默认值时表示不约束。 */
data class MaterialFilter(
    val course: String? = null,
    val kind: MaterialKind? = null,
    val tags: Set<String> = emptySet(),
    val favoritesOnly: Boolean = false,
    val readState: MaterialReadState? = null,
    val keyword: String = "",
) {
    /**
     * A keyword made only of whitespace still counts as unconstrained.
     */
    fun isEmpty(): Boolean =
        course == null && kind == null && tags.isEmpty() && !favoritesOnly && readState == null && keyword.isBlank()
}
