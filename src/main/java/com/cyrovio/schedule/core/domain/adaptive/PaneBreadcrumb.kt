package com.cyrovio.schedule.core.domain.adaptive

/**
 * 面包屑项，[isCurrent] 标注是否当前 pane。
 */
data class PaneBreadcrumb(val key: PaneKey, val title: String, val isCurrent: Boolean)
