package com.cyrovio.schedule.compose.uikit2

/**
 * 设计系统预览目录。
 *
 * @property RouteId 预览路由标识
 * @property Title 预览页面标题
 */
object DsPreviewCatalog {
    /**
     * These are compile-time constants, so they can be used in annotations and in when branches.
     */
    const val RouteId: String = "ds-preview"
    const val Title: String = "设计系统预览"
}
