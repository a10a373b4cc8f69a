/*
 * Lists course plan modules, each with a display label and an urgency weight ranging from 1.0 for
 * general up to 2.0 for both required modules.
 */
package com.cyrovio.schedule.core.domain.planning

/** 课程归属的计划模块。 */
enum class PlanModule(
    val label: String,
    /** 紧迫度权重。 */
    val urgencyWeight: Double,
) {
    PUBLIC_REQUIRED(label = "公共必修", urgencyWeight = 2.0),
    MAJOR_REQUIRED(label = "专业必修", urgencyWeight = 2.0),
    MAJOR_ELECTIVE(label = "专业选修", urgencyWeight = 1.4),
    GENERAL(label = "通识", urgencyWeight = 1.0),
    PRACTICE(label = "实践", urgencyWeight = 1.2),
}
