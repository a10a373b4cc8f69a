package com.cyrovio.schedule.core.data.campus

/** 通行结果。 */
enum class AccessResult(val label: String) { GRANTED("已放行"), DENIED("已拦截"), TAILGATED("尾随进入") }
