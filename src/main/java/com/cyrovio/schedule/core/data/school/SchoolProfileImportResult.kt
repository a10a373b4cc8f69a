package com.cyrovio.schedule.core.data.school

/**
 * 批量导入学校档案包的结果。
 *
 * @property imported 成功导入的档案数量
 * @property skipped 跳过的档案数量
 * @property errors 每个问题的描述列表
 */
data class SchoolProfileImportResult(
    val imported: Int,
    val skipped: Int,
    val errors: List<String>,
) {
    /**
     * Zero skips and an empty error list are left out, so imported=3, skipped=0 reads only "导入 3
     * 个学校档案".
     */
    val message: String
        get() = buildString {
            append("导入 $imported 个学校档案")
            if (skipped > 0) append("，跳过 $skipped 个")
            if (errors.isNotEmpty()) append("，${errors.size} 条有问题")
        }
}
