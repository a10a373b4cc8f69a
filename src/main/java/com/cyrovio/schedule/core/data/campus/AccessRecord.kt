package com.cyrovio.schedule.core.data.campus

import java.time.LocalDateTime

/**
 * 门禁流水 DTO。
 */
data class AccessRecord(
    val id: String,
    val occurredAt: LocalDateTime,
    val gate: String,
    val direction: AccessDirection,
    val result: AccessResult,
    /** 通行方式。 */
    val method: String = "人脸识别",
    /** 备注。 */
    val note: String = "",
)
