package com.cyrovio.schedule.core.data.school

/** 档案包解析失败。 */
class SchoolProfileFormatException(message: String) : RuntimeException(message)
