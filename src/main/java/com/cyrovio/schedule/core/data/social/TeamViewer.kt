package com.cyrovio.schedule.core.data.social

/** 组队 UI 模型。[gender]/[grade] 未设时分别为 [Gender.UNSET] 与 0。 */
data class TeamViewer(
    val userId: String,
    val name: String,
    val gender: Gender = Gender.UNSET,
    val grade: Int = 0,
    val verified: Boolean = false,
    val campus: String = "",
    val interests: Set<String> = emptySet(),
    val courses: Set<String> = emptySet(),
)
