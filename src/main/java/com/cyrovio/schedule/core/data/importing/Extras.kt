package com.cyrovio.schedule.core.data.importing

// 行内辅助信息：地点/老师/备注，用于补全课程。
internal class Extras(
    val position: String,
    val teacher: String,
    val note: String?,
)
