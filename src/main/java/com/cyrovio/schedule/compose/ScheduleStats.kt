/*
 * Builds a card that sums up a week's courses: how many there are, how many distinct days they
 * fall on, how many distinct day and big-section slots they fill, and which day holds the most.
 * ScheduleStatsCard computes these figures inside remember, then lays them out in one shared row
 * of four StatCell columns. That row goes either inside a GlassPanel drawn over the backdrop or
 * inside a plain rounded, bordered Box. toBigSection asks the plan for a section's group, which
 * lets sessions be counted by big section.
 */
package com.cyrovio.schedule.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyrovio.schedule.compose.ui.AhutTokens
import com.cyrovio.schedule.core.domain.BigSectionPlan
import com.cyrovio.schedule.core.model.Course
import com.kyant.backdrop.Backdrop

@Composable
fun ScheduleStatsCard(
    backdrop: Backdrop?,
    courses: List<Course>,
    plan: BigSectionPlan,
    showBackdrop: Boolean = true
) {
    // Keyed on courses and plan, so the stats are recomputed only when either of them changes.
    val stats = remember(courses, plan) {
        val total = courses.size
        val activeDays = courses.groupBy { it.day }
        // On an empty list maxByOrNull gives null, so busiestDay falls back to 0 and busiestCount
        // to 0. On a tie, the day that appears first in courses wins.
        val busiest = activeDays.maxByOrNull { it.value.size }
        // Example: two day-1 courses starting at sections 1 and 2, which the plan puts in the same
        // group, give one pair (1, g). A third course on day 2 raises the count to 2.
        val bigSessions = courses.map { it.day to toBigSection(it.startSection, plan) }
            .distinct()
            .size
        Stats(
            totalCourses = total,
            busyDays = activeDays.size,
            bigSections = bigSessions,
            busiestDay = busiest?.key ?: 0,
            busiestCount = busiest?.value?.size ?: 0
        )
    }

    val content: @Composable () -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Each cell gets weight 1f, so the four columns share the width equally.
            StatCell(stats.totalCourses.toString(), "课程门数", Modifier.weight(1f))
            StatCell(stats.busyDays.toString(), "上课天数", Modifier.weight(1f))
            StatCell(stats.bigSections.toString(), "每周大节", Modifier.weight(1f))
            // A busiestDay outside 1..7, including the 0 fallback for an empty list, shows "-".
            // Otherwise day 1 reads weekdayLetters entry 0.
            StatCell(
                value = if (stats.busiestDay in 1..7) "周${weekdayLetters[stats.busiestDay - 1]}" else "-",
                label = "最忙一天(${stats.busiestCount}门)",
                modifier = Modifier.weight(1f)
            )
        }
    }

    // The glass panel needs both the flag and a non-null backdrop. The fallback Box reuses the
    // same surface and border alphas, 0.62 and 0.42.
    if (showBackdrop && backdrop != null) {
        GlassPanel(
            backdrop = backdrop,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp),
            radius = 20.dp,
            contentPadding = 14.dp,
            0.dp,
            0.dp,
            surfaceOverride = AhutTokens.surfaceAt(0.62f),
            tint = null,
            borderColor = AhutTokens.surfaceAt(0.42f)
        ) { content() }
    } else {
        // Clipping comes before the background so the fill follows the 20.dp corners, and the
        // border is drawn with that same shape.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(AhutTokens.surfaceAt(0.62f))
                .border(1.dp, AhutTokens.surfaceAt(0.42f), RoundedCornerShape(20.dp)),
            contentAlignment = Alignment.TopStart
        ) { content() }
    }
}

/**
 * Shows a large bold value over a small label, centred. maxLines = 1 keeps every cell to the same
 * two lines.
 */
@Composable
fun StatCell(value: String, label: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        BasicText(
            text = value,
            style = TextStyle(
                color = AhutTokens.primary,
                fontSize = 22.sp,
                fontWeight = FontWeight.ExtraBold
            ),
            maxLines = 1
        )
        Spacer(Modifier.height(2.dp))
        BasicText(
            text = label,
            style = TextStyle(
                color = AhutTokens.textHelper,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium
            ),
            maxLines = 1
        )
    }
}

/** 小节号所在的大节（按作息方案的大节分组）。 */
fun toBigSection(section: Int, plan: BigSectionPlan): Int = plan.groupOf(section)
