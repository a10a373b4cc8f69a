package com.cyrovio.schedule.core.data.study

/** 讨论区树节点。 */
data class DiscussionNode(
    val post: DiscussionPost,
    val depth: Int,
    val children: List<DiscussionNode>,
) {
    /** 以该节点为根的子树总条数。 */
    fun totalCount(): Int = 1 + children.sumOf { it.totalCount() }
}
