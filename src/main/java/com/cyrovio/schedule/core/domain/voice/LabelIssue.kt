package com.cyrovio.schedule.core.domain.voice

/** 一条问题：是哪一条（index），是什么问题（code），以及说明（message）。 */
data class LabelIssue(
    val code: LabelIssueCode,
    val message: String,
    val index: Int,
)
