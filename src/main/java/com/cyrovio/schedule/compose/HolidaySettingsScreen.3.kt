package com.cyrovio.schedule.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyrovio.schedule.compose.ui.AhutTokens
import java.time.YearMonth

// Month header row with previous and next navigation buttons and the centred year and month label.
@Composable
private fun MonthHeader(month: YearMonth, onPrev: () -> Unit, onNext: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // clip comes before background and clickable so both the fill and the press ripple keep
        // the rounded corners. Padding comes after clickable, so the padded area is tappable too.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(AhutTokens.surfaceAt(0.7f))
                .clickable { onPrev() }
                .padding(horizontal = 12.dp, vertical = 6.dp),
        ) {
            BasicText(
                "‹ 上月",
                style = TextStyle(color = accent, fontSize = 12.sp, fontWeight = FontWeight.Bold),
            )
        }
        // weight(1f) takes all the width the two buttons leave, which centres the label between
        // them. It sits at the true screen centre only when both buttons measure the same width.
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.Center,
        ) {
            BasicText(
                "${month.year} 年 ${month.monthValue} 月",
                style = TextStyle(
                    color = textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.ExtraBold,
                ),
            )
        }
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(AhutTokens.surfaceAt(0.7f))
                .clickable { onNext() }
                .padding(horizontal = 12.dp, vertical = 6.dp),
        ) {
            BasicText(
                "下月 ›",
                style = TextStyle(color = accent, fontSize = 12.sp, fontWeight = FontWeight.Bold),
            )
        }
    }
}
