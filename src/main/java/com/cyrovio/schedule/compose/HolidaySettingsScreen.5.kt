package com.cyrovio.schedule.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyrovio.schedule.compose.ui.AhutTokens
import com.cyrovio.schedule.core.data.HolidayStore
import java.time.LocalDate
import java.time.YearMonth

/**
 * Draws one 38.dp calendar cell that fills the row width; a tap reports this cell's date through
 * onSelect.
 */
@Composable
private fun DayCell(
    date: LocalDate,
    entry: HolidayStore.HolidayEntry?,
    isToday: Boolean,
    isSelected: Boolean,
    onSelect: (LocalDate) -> Unit
) {
    // Makeup-class days use the accent colour, other holiday entries the danger colour
    val accent = entry?.let { if (it.type == HolidayStore.Type.MAKEUP_CLASS) getAccent() else palDanger }
    // Order matters: selection is checked first, so a selected holiday loses its tint here but
    // still keeps its label and bold number.
    val bg = when {
        isSelected -> getAccent().copy(alpha = 0.22f)
        accent != null -> accent.copy(alpha = 0.16f)
        else -> AhutTokens.surfaceAt(0.45f)
    }
    // Non-today cells get a 0.dp transparent border, so every cell draws at the same size.
    val border = if (isToday) getAccent() else Color.Transparent
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(38.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(bg)
            .border(if (isToday) 1.5.dp else 0.dp, border, RoundedCornerShape(9.dp))
            .clickable { onSelect(date) },
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            BasicText(
                date.dayOfMonth.toString(),
                style = TextStyle(
                    color = if (isToday) getAccent() else getTextPrimary(),
                    fontSize = 12.sp,
                    fontWeight = if (isToday || accent != null) FontWeight.Bold else FontWeight.Normal,
                    textAlign = TextAlign.Center
                )
            )
            // The accent is non-null exactly when an entry exists, so only holiday or makeup days
            // get the one-character label underneath.
            if (accent != null) {
                BasicText(
                    text = if (entry?.type == HolidayStore.Type.MAKEUP_CLASS) "补" else "假",
                    style = TextStyle(
                        color = accent,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold
                    )
                )
            }
        }
    }
}

@Composable
private fun LegendDot(color: Color, label: String) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // RoundedCornerShape(50) is a 50 percent corner radius, which turns the 8.dp square into a
        // circle.
        Box(
            modifier = Modifier
                .width(8.dp)
                .height(8.dp)
                .clip(RoundedCornerShape(50))
                .background(color)
        )
        Spacer(modifier = Modifier.width(5.dp))
        BasicText(
            text = label,
            style = TextStyle(
                color = getTextHelper(),
                fontSize = 11.sp
            )
        )
    }
}

/**
 * Pads to at least two digits, e.g. 7 gives "07" and 12 stays "12"; longer numbers are never cut.
 */
private fun Int.pad2(): String = toString().padStart(2, '0')
