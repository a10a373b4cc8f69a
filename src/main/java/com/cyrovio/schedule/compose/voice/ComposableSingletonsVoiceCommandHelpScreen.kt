/*
 * Holds one composable lambda that draws the tips block of the voice help screen as a full-width
 * column padded 16 dp sideways and 12 dp vertically. Each of four fixed text lines becomes its own
 * row, with an info-coloured chip on the left and body-styled text on the right. Rows are spaced 8
 * dp apart. The lambda's receiver is ColumnScope, so callers must invoke it from inside a Column.
 * Being an object property, the lambda is created once and then shared.
 */
package com.cyrovio.schedule.compose.voice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType

internal object ComposableSingletonsVoiceCommandHelpScreen {
    /** Tip rows shown inside a voice section of the help screen. */
    val tipsSection: @Composable ColumnScope.() -> Unit = { 
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = 16.dp,
                    vertical = 12.dp,
                ),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
            content = {
                val items = listOf(
                    "说话时带上「今天/明天/第几周」，置信度会更高。",
                    "「暂停 / 继续 / 下一段」可以在一句话中间说，不必等读完。",
                    "课程名越长越容易匹配，例如说「高等数学」而不是「数学」。",
                    "低置信度的指令不会直接执行，页面会让你确认或从建议里选。",
                )
                items.forEach { line ->
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Every row gets the same chip label and colour, so the rows differ only
                        // in their text.
                        VoiceStatChip(label = "提示", color = DsColor.info)
                        Spacer(Modifier.width(8.dp))
                        // weight(1f) gives the text whatever width the chip and the 8 dp spacer
                        // leave. Long tips therefore wrap instead of widening the row, and any
                        // text past three lines is cut off by maxLines.
                        DsText(
                            text = line,
                            style = DsType.rowDesc.copy(color = DsColor.textBody),
                            modifier = Modifier.weight(1f),
                            maxLines = 3,
                        )
                    }
                }
            },
        )
    }
}
