package com.cyrovio.schedule.compose.school

/** 通知语义：信息 / 警告 / 错误。 */
enum class SchoolNoticeTone { Info, Warning, Error }
