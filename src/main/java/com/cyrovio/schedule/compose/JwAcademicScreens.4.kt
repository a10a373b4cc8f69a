package com.cyrovio.schedule.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.core.data.JwApi
import com.kyant.backdrop.Backdrop

// Draws one teaching term card, with its weeks laid out in rows of six.
@Composable
private fun TeachingTermCard(backdrop: Backdrop, term: JwApi.TeachingProgressTerm) {
    AhutCard(backdrop) {
        AhutText(text = term.term, color = palTextPrimary, fontSize = 15, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        // The last chunk holds whatever is left and can be shorter than six. An empty weeks list
        // draws no rows.
        val chunks = term.weeks.chunked(6)
        chunks.forEachIndexed { rowIndex, rowWeeks ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Week numbers are 1-based and count across rows, so index 2 in the third row
                // (rowIndex 2) is week 2*6+2+1 = 15.
                rowWeeks.forEachIndexed { colIndex, status ->
                    val weekNum = rowIndex * 6 + colIndex + 1
                    Column(
                        modifier = Modifier.weight(1f).padding(horizontal = 3.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        AhutText(text = "$weekNum", color = palTextHelper, fontSize = 10)
                        // An empty status shows only the week number, with no badge.
                        if (status.isNotEmpty()) {
                            val symbolColor = symbolColor(status)
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(symbolColor)
                                    .padding(horizontal = 5.dp, vertical = 1.dp),
                                contentAlignment = Alignment.TopStart,
                            ) {
                                AhutText(text = status, color = Color.White, fontSize = 11, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
                // Fill remaining weeks in this row
                repeat(6 - rowWeeks.size) {
                    // Each spacer takes one cell's weight, so a short last row keeps the same cell
                    // widths as full rows. Fourteen weeks leave a final row of two cells plus four
                    // spacers.
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}
