/*
 * Renders one notice as a card with a header row holding an optional pinned marker, the title and
 * the read state. Below it come a sender and time line, the content as plain text, and an
 * attachment note. Content goes through stripHtml first, so HTML tags and the listed entities
 * never reach the Text. Empty fields are handled one by one: an empty title gets a placeholder,
 * and empty sender, time or content parts are left out.
 */
package com.cyrovio.schedule.compose

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyrovio.schedule.core.network.XxtApi
import com.kyant.backdrop.Backdrop

/**
 * Tags become spaces, then entities are decoded, then whitespace is collapsed per line while line
 * breaks are kept. For example, "<p>a&nbsp;&nbsp;b</p>" becomes "a b".
 */
internal fun stripHtml(s: String): String =
    s.replace(Regex("<[^>]*>"), " ")
        .replace("&nbsp;", " ").replace("&ensp;", " ").replace("&emsp;", " ")
        .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&")
        .split('\n').map { line -> line.trim().replace(Regex("\\s+"), " ") }
        .joinToString("\n").trim()

@Composable
internal fun XxtNoticeItem(notice: XxtApi.XxtNotice, backdrop: Backdrop) {
    XxtCard(backdrop = backdrop) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The pinned marker sits in the same row before the title, so it pushes the title to
            // the right.
            if (notice.top) {
                Text(
                    "[置顶] ", color = xxtAccent, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                )
            }
            // weight(1f) gives the title the leftover width, which keeps the read state at the
            // right end of the row.
            Text(
                text = notice.title.ifEmpty { "(无标题)" },
                color = xxtTextPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            // Unread notices use the warning color and read ones use the helper color.
            Text(
                text = if (notice.isRead) "已读" else "未读",
                color = if (notice.isRead) xxtTextHelper else xxtWarn,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.height(3.dp))
        // Empty parts become null and are dropped. A blank sender with the time "10:00" shows just
        // "10:00" with no separator. If both are empty, the Text is still drawn with empty text.
        Text(
            text = listOfNotNull(notice.senderName.ifEmpty { null }, notice.sendTime.ifEmpty { null })
                .joinToString(" · "),
            color = xxtTextHelper,
            fontSize = 11.sp,
        )
        // The spacer is inside the check, so no gap is added when the notice has no content.
        if (notice.content.isNotEmpty()) {
            Spacer(Modifier.height(4.dp))
            Text(
                text = stripHtml(notice.content),
                color = xxtTextBody,
                fontSize = 11.sp,
            )
        }
        if (notice.hasAttachment) {
            Text("包含附件", color = xxtTextHelper, fontSize = 11.sp, modifier = Modifier.padding(top = 3.dp))
        }
    }
}
