package com.cyrovio.schedule.core.data.social

/** 帖子状态及其显示标签。 */
enum class PostStatus(val label: String) { PUBLISHED("已发布"), PENDING("审核中"), FOLDED("已折叠"), REMOVED("已删除") }
