/*
 * Declares which motion token names must exist as enter/exit pairs and checks a token list against
 * them. audit emits one Error issue per missing side, so a pair with both sides absent yields two
 * issues. counterpart resolves a name in either direction.
 */
package com.cyrovio.schedule.core.domain.a11y

/**
 * 进退场配对：每个进场动效应有对称退场。
 */
object MotionPairing {

    /** token 名 → 配对 token 名 的有序映射。 */
    val pairs: Map<String, String> = mapOf(
        "enter" to "exit",
        "expand" to "collapse",
        "sheet-enter" to "sheet-exit",
        "dialog-enter" to "dialog-exit",
    )

    /**
     * 检查目录里所有配对是否齐全；缺失的配对报错。
     *
     * 调用方传入实际 tokens 后看 [pairs] 中每对是否双边都登记，
     * 并报告缺一边的对。
     */
    fun audit(tokenList: List<MotionToken> = MotionPolicy.tokens): List<MotionPolicyIssue> {
        val names = tokenList.map { it.name }.toSet()
        val issues = mutableListOf<MotionPolicyIssue>()
        // mapOf keeps insertion order, so issues come out in the declared pair order, with the
        // enter side before the exit side.
        for ((enter, exit) in pairs) {
            if (enter !in names) issues += MotionPolicyIssue(
                MotionIssueSeverity.Error,
                enter,
                "缺少进场令牌",
            )
            if (exit !in names) issues += MotionPolicyIssue(
                MotionIssueSeverity.Error,
                exit,
                "缺少退场令牌",
            )
        }
        return issues
    }

    /** 给定令牌名找到配对名（双向查）；不存在返回 null。 */
    fun counterpart(name: String): String? = pairs[name] ?: pairs.entries.firstOrNull { it.value == name }?.key
}
