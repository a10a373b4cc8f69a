package com.cyrovio.schedule.compose.uikit2

import androidx.compose.runtime.Composable

/**
 * 预览条目，展示单个组件的标题、说明和内容。
 *
 * @property title 组件标题
 * @property note 组件用途/状态说明
 * @property content 组件内容区域
 */
data class DsPreviewEntry(
    val title: String,
    val note: String = "",
    val content: @Composable () -> Unit,
)
