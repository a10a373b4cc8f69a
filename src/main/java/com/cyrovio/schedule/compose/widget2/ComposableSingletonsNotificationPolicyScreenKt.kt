/*
 * Holds shared composable lambdas for a notification policy screen: two lazy-list item bodies, one
 * showing the section title "按类型细调" and one wrapping a column body in a DsGroupCard. The column
 * body shows a loading message followed by a bottom spacer.
 */
package com.cyrovio.schedule.compose.widget2

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.cyrovio.schedule.compose.uikit.DsGroupBottomSpacer
import com.cyrovio.schedule.compose.uikit.DsGroupCard

internal object ComposableSingletonsNotificationPolicyScreenKt {

    // Loading card shown while the notification policy is being read
    internal val `lambda$1981803308`: @Composable LazyItemScope.() -> Unit = {
        DsGroupCard(content = `lambda$-1350243344`)
    }

    internal val `lambda$1952866476`: @Composable LazyItemScope.() -> Unit = {
        StudioSectionTitle("按类型细调")
    }

    /**
     * Read by `lambda$1981803308` only when that lambda runs, so the declaration order inside this
     * object does not matter.
     */
    internal val `lambda$-1350243344`: @Composable ColumnScope.() -> Unit = {
        StudioLoadingState("正在读取通知策略…")
        DsGroupBottomSpacer()
    }

}
