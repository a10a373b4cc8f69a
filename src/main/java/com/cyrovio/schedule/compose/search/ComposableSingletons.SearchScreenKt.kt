/*
 * Holds one cached composable lambda for the search screen's lazy list, so the same item content
 * is reused rather than built again on each recomposition.
 */
package com.cyrovio.schedule.compose.search

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsType

// Cached composable lambdas for SearchScreen, as the Compose compiler emits them
// in ComposableSingletons$SearchScreenKt.
internal object ComposableSingletons {
    internal object SearchScreenKt {
        /**
         * Draws a full-width, centered line in the placeholder color with vertical padding,
         * telling the user that results come from the local timetable and are not uploaded.
         */
        internal val lambda1203766246: @Composable LazyItemScope.() -> Unit = {
            BasicText(
                "结果来自本地课表，不会上传服务器",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 10.dp),
                style = DsType.badge.copy(color = DsColor.textPlaceholder, textAlign = TextAlign.Center),
            )
        }
    }

}
