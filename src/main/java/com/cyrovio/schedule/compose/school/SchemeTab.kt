package com.cyrovio.schedule.compose.school

/** 夏季 / 冬季方案 Tab。 */
internal enum class SchemeTab { SUMMER, WINTER }
