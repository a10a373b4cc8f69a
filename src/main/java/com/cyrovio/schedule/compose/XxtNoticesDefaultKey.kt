/*
 * Adds one lazy-list row per notice, each drawn by XxtNoticeItem over the shared backdrop.
 */
package com.cyrovio.schedule.compose

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

import com.cyrovio.schedule.core.network.XxtApi
import com.kyant.backdrop.Backdrop

internal fun LazyListScope.xxtNoticeItems(
    notices: List<XxtApi.XxtNotice>,
    backdrop: Backdrop,
) {
    items(notices) { n ->
        XxtNoticeItem(notice = n, backdrop = backdrop)
    }
}
