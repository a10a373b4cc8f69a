package com.cyrovio.schedule.core.domain.planning

/** 记录一条具体的模块学分要求。 */
data class ModuleRequirement(val module: PlanModule, val requiredCredits: Double)
