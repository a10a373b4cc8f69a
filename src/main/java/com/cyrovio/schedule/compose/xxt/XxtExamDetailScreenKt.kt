package com.cyrovio.schedule.compose.xxt

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType

/**
 * XxtExamDetailScreen 的私有辅助。
 */
private val refreshHint: @Composable LazyItemScope.() -> Unit = {
    DsText(
        "倒计时每 30 秒自动刷新；考试时间与要求以学习通 App 为准。",
        style = DsType.helper,
        modifier = Modifier.padding(start = 4.dp, top = 4.dp, bottom = 4.dp)
    )
}

internal val examFooter: @Composable LazyItemScope.() -> Unit get() = refreshHint
