package com.cyrovio.schedule.compose.uikit2

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

/**
 * 目标元素的位置与尺寸。
 *
 * @property offset 元素偏移
 * @property size 元素尺寸
 */
data class DsElementAnchor(val offset: Offset, val size: Size)
