package com.cyrovio.schedule.compose.uikit

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

object DsType {
    val WeightBlack: FontWeight = FontWeight.W800
    /**
     * Same weight as WeightBlack, but a separate value, so changing one leaves the other as is.
     */
    val WeightTitle: FontWeight = FontWeight.W800
    val WeightBold: FontWeight = FontWeight.W700
    val WeightSemi: FontWeight = FontWeight.W600
    val WeightMedium: FontWeight = FontWeight.W500

    // 字号梯度 —— 只有 6 档
    val SizePageTitle: TextUnit = 22.sp
    /**
     * Some styles below use literal sizes (14, 16, 17, 20 sp) outside these six steps.
     */
    val SizeTitle: TextUnit = 18.sp
    val SizeBody: TextUnit = 15.sp
    val SizeHelper: TextUnit = 13.sp
    val SizeSmall: TextUnit = 12.sp
    val SizeCaption: TextUnit = 10.sp

    /**
     * The getter is composable, so it can only be read during composition. Each read builds a new
     * TextStyle with whatever DsColor returns at that point.
     */
    @get:Composable
    val PageTitle: TextStyle
        get() = TextStyle(color = DsColor.TextTitle, fontSize = SizePageTitle, fontWeight = WeightTitle, letterSpacing = (-0.3).sp, lineHeight = 28.sp)

    /**
     * Line height is about 1.4 × size: 18sp gives 25sp.
     */
    @get:Composable
    val Title: TextStyle
        get() = TextStyle(color = DsColor.TextTitle, fontSize = SizeTitle, fontWeight = WeightBold, lineHeight = 25.sp)

    /** 主行标题 */
    @get:Composable
    val RowTitle: TextStyle
        get() = TextStyle(color = DsColor.TextTitle, fontSize = 16.sp, fontWeight = WeightBold, lineHeight = 22.sp)

    /** 副行说明 */
    @get:Composable
    val RowDesc: TextStyle
        get() = TextStyle(color = DsColor.TextHelper, fontSize = SizeHelper, fontWeight = FontWeight.Normal, lineHeight = 18.sp)

    /**
     * 1.4.em scales with font size: 15sp gives 21sp, and it follows the size if a caller overrides
     * fontSize.
     */
    @get:Composable
    val Body: TextStyle
        get() = TextStyle(color = DsColor.TextBody, fontSize = SizeBody, fontWeight = FontWeight.Normal, lineHeight = 1.4.em)

    @get:Composable
    val Helper: TextStyle
        get() = TextStyle(color = DsColor.TextHelper, fontSize = SizeHelper, fontWeight = FontWeight.Normal, lineHeight = 18.sp)

    /**
     * No color is set, so the caller supplies it.
     */
    @get:Composable
    val Badge: TextStyle
        get() = TextStyle(fontSize = SizeSmall, fontWeight = WeightSemi, lineHeight = 16.sp)

    @get:Composable
    val SectionHeader: TextStyle
        get() = TextStyle(color = DsColor.TextHelper, fontSize = SizeSmall, fontWeight = WeightSemi, lineHeight = 16.sp)

    @get:Composable
    val Button: TextStyle
        get() = TextStyle(fontSize = 16.sp, fontWeight = WeightSemi, lineHeight = 21.sp)

    @get:Composable
    val ButtonSmall: TextStyle
        get() = TextStyle(fontSize = 14.sp, fontWeight = WeightSemi, lineHeight = 19.sp)

    @get:Composable
    val DialogTitle: TextStyle
        get() = TextStyle(color = DsColor.TextTitle, fontSize = 17.sp, fontWeight = WeightBold, lineHeight = 24.sp)

    @get:Composable
    val DialogMessage: TextStyle
        get() = TextStyle(color = DsColor.TextHelper, fontSize = SizeHelper, fontWeight = FontWeight.Normal, lineHeight = 18.sp)

    @get:Composable
    val Input: TextStyle
        get() = TextStyle(color = DsColor.TextTitle, fontSize = SizeBody, fontWeight = FontWeight.Normal, lineHeight = 21.sp)

    @get:Composable
    val WheelItem: TextStyle
        get() = TextStyle(color = DsColor.TextTitle, fontSize = 20.sp, fontWeight = WeightSemi, lineHeight = 26.sp)

    /** Slider 当前数值 */
    @get:Composable
    val SliderValue: TextStyle
        get() = TextStyle(color = DsColor.Primary, fontSize = SizeSmall, fontWeight = WeightBold)
}
