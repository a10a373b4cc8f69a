/*
 * Two empty-state lambdas for ColumnScope, each drawing LifeEmptyState with fixed text: one for
 * having signed up to nothing, one for no open activities.
 */
package com.cyrovio.schedule.compose.life

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal val noSignupPlaceholder: @Composable ColumnScope.() -> Unit = {
    LifeEmptyState(title = "还没有报名任何活动", description = "到「全部活动」里挑一个感兴趣的报名吧。")
}

internal val noActivityPlaceholder: @Composable ColumnScope.() -> Unit = {
    LifeEmptyState(title = "暂时没有可报名的活动", description = "有新的讲座、比赛或志愿活动时会在这里公布。")
}
