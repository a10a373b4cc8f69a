/*
 * Pairs a comment with its depth and its child nodes to form a reply tree.
 */
package com.cyrovio.schedule.core.data.social

data class CommentTreeNode(
    val comment: CommentView,
    val depth: Int,
    val children: List<CommentTreeNode>
) {
    /**
     * Counts this node plus all its descendants; one reply that has two replies of its own gives 4
     * in total.
     */
    fun totalCount(): Int = 1 + children.sumOf { it.totalCount() }
}
