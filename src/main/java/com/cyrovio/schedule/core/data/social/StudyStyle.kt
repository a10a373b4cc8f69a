package com.cyrovio.schedule.core.data.social

/** 学习时段偏好标签。 */
enum class StudyStyle(val label: String) { EARLY_BIRD("早鸟"), NIGHT_OWL("夜猫"), FLEXIBLE("灵活") }
