package com.cyrovio.schedule.core.data.platform

import java.time.Instant

/**
 * 一条通知调度请求：描述触发时刻、标题、正文和关联课程，不依赖任何平台 API。
 */
data class NotificationRequest(
    val kind: NotificationKind,
    /** 原始触发时刻。 */
    val fireAt: Instant,
    val title: String,
    val body: String,
    /** 关联课程 id。 */
    val courseId: String? = null,
    /** 显式覆盖分组 key。 */
    val groupKey: String? = null,
    /** per-call 覆盖默认优先级。 */
    val priorityOverride: NotificationPriority? = null,
    /** per-call 覆盖默认渠道档位。 */
    val tierOverride: NotificationChannelTier? = null,
) {
    /**
     * 实际生效的分组 key：显式 [groupKey] 优先，否则用 [NotificationKindRule.groupKey]。
     */
    fun effectiveGroupKey(rule: NotificationKindRule): String? = groupKey ?: rule.groupKey
}
