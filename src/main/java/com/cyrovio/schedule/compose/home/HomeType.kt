/*
 * Holds the home screen's text styles as composable getters, so each can only be read inside
 * composition and every read builds a fresh TextStyle from the current pal* colors. Headline
 * styles pair heavy weights with slightly negative letter spacing, helper text mostly sits at 13sp
 * on 18sp lines, and the course styles leave color for the caller to set.
 */
package com.cyrovio.schedule.compose.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.cyrovio.schedule.compose.palAccent
import com.cyrovio.schedule.compose.palTextBody
import com.cyrovio.schedule.compose.palTextHelper
import com.cyrovio.schedule.compose.palTextPrimary

/**
 * 首页排版层级。
 */
internal object HomeType {
    /**
     * A 31sp line height on 26sp text gives about 1.19× spacing, and the -0.4sp tracking tightens
     * the heavy headline.
     */
    val Greeting @Composable get() = TextStyle(color = palTextPrimary, fontSize = 26.sp, fontWeight = FontWeight.W800, letterSpacing = (-0.4).sp, lineHeight = 31.sp)
    /**
     * Same size and line height as DateRow, set apart only by Medium weight and italics.
     */
    val Poem @Composable get() = TextStyle(color = palTextHelper, fontSize = 13.sp, fontWeight = FontWeight.Medium, fontStyle = FontStyle.Italic, lineHeight = 18.sp)
    val DateRow @Composable get() = TextStyle(color = palTextHelper, fontSize = 13.sp, fontWeight = FontWeight.Normal, lineHeight = 18.sp)
    /**
     * Identical values to BackToday, but changing one does not change the other.
     */
    val Badge @Composable get() = TextStyle(color = palAccent, fontSize = 12.sp, fontWeight = FontWeight.W700, lineHeight = 16.sp)
    /**
     * A smaller sibling of Greeting with the same weight and tracking, at 22sp on 28sp lines.
     */
    val TodayTitle @Composable get() = TextStyle(color = palTextPrimary, fontSize = 22.sp, fontWeight = FontWeight.W800, letterSpacing = (-0.4).sp, lineHeight = 28.sp)
    val BackToday @Composable get() = TextStyle(color = palAccent, fontSize = 12.sp, fontWeight = FontWeight.W700, lineHeight = 16.sp)
    val WeekdayName @Composable get() = TextStyle(color = palTextPrimary, fontSize = 12.sp, fontWeight = FontWeight.W700, lineHeight = 16.sp)
    /**
     * One step below WeekdayName: 11sp in helper color versus 12sp in primary.
     */
    val WeekdayDate @Composable get() = TextStyle(color = palTextHelper, fontSize = 11.sp, fontWeight = FontWeight.W600, lineHeight = 14.sp)
    /**
     * Same values as DateRow and Tip.
     */
    val Empty @Composable get() = TextStyle(color = palTextHelper, fontSize = 13.sp, fontWeight = FontWeight.Normal, lineHeight = 18.sp)
    /** 课程文字不指定颜色，由调用点决定。 */
    val CourseName @Composable get() = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.W700, lineHeight = 19.sp)
    /**
     * Like CourseName, CourseMeta and CourseTime carry no color.
     */
    val CourseMeta @Composable get() = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Normal, lineHeight = 15.sp)
    val CourseTime @Composable get() = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.W700, lineHeight = 16.sp)
    val SummaryHead @Composable get() = TextStyle(color = palTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.W800, lineHeight = 21.sp)
    val PeriodHead @Composable get() = TextStyle(color = palTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.W700, lineHeight = 18.sp)
    val SummaryCourse @Composable get() = TextStyle(color = palTextBody, fontSize = 13.sp, fontWeight = FontWeight.Normal, lineHeight = 18.sp)
    val Tip @Composable get() = TextStyle(color = palTextHelper, fontSize = 13.sp, fontWeight = FontWeight.Normal, lineHeight = 18.sp)
    val Small @Composable get() = TextStyle(color = palTextHelper, fontSize = 12.sp, fontWeight = FontWeight.Normal, lineHeight = 16.sp)
}
