package com.cyrovio.schedule.core.domain.a11y

/**
 * 一组配对对比度的校验报告。
 *
 * @property pairs 全部参与校验的配对
 * @property violations 未达 AA 的违规配对（为空即全部达标）
 */
data class ContrastReport(
    val pairs: List<ContrastPair>,
    val violations: List<ContrastPair>
) {
    /** 是否存在不达 AA 的违规项。 */
    val hasViolations: Boolean get() = violations.isNotEmpty()

    /** 违规数量。 */
    val violationCount: Int get() = violations.size

    /** 全部配对中最低的对比度（用于粗略评估整体最差情况）。 */
    val worstRatio: Double get() = pairs.minOfOrNull { it.ratio } ?: 0.0
}
