/*
 * Draws one announcement row inside a column: a title line with an unread dot, then an optional
 * publish-time line beneath it.
 */
package com.cyrovio.schedule.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.cyrovio.schedule.core.data.JwApi

@Composable
internal fun ColumnScope.JwAnnouncementRowContent(a: JwApi.JwAnnouncementItem) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets the title fill the width the dot leaves over, so the dot keeps its slot
        // at the row's end.
        AhutText(
            a.title,
            palTextPrimary,
            13,
            FontWeight.Medium,
            Modifier.weight(1f),
            2
        )
        if (!a.isRead) {
            // Unread marker: a 7×7 dp box clipped with 50% corners, which makes it a circle. It is
            // filled with palAccent and set 6 dp from the title.
            Box(
                Modifier.padding(start = 6.dp).width(7.dp).height(7.dp).clip(RoundedCornerShape(50))
                    .background(palAccent),
            )
        }
    }
    val pub = a.publishTime
    // An empty publish time skips both the spacer and the text, so a row without a time has no
    // extra 3 dp gap.
    if (pub.isNotEmpty()) {
        Spacer(Modifier.height(3.dp))
        AhutText(pub, palTextHelper, 10)
    }
}
