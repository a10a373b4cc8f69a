/*
 * Defines the app's type scale: five font weights, six named font sizes, and Compose TextStyles
 * built from them, with colors taken from DsColor. Each style is a getter marked Composable, so it
 * can only be read inside composition, and every read builds a fresh TextStyle from the current
 * DsColor values. Badge and both button styles set no color, so the color must come from the
 * caller.
 */
package com.cyrovio.schedule.compose.uikit

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * Weights and sizes are plain values and can be read anywhere; only the TextStyle getters need a
 * composable context.
 */
object DsType {
    val weightBlack: FontWeight = FontWeight.W800
    /**
     * Same weight as weightBlack, but a separate value, so changing one leaves the other as is.
     */
    val weightTitle: FontWeight = FontWeight.W800
    val weightBold: FontWeight = FontWeight.W700
    val weightSemi: FontWeight = FontWeight.W600
    val weightMedium: FontWeight = FontWeight.W500

    // 字号梯度 —— 只有 6 档
    val sizePageTitle: TextUnit = 22.sp
    val sizeTitle: TextUnit = 18.sp
    val sizeBody: TextUnit = 15.sp
    val sizeHelper: TextUnit = 13.sp
    val sizeSmall: TextUnit = 12.sp
    val sizeCaption: TextUnit = 10.sp

    /**
     * The negative letter spacing of -0.3sp tightens the large 22sp page title; no other style
     * here sets letter spacing.
     */
    @get:Composable
    val pageTitle: TextStyle
        get() = TextStyle(color = DsColor.textTitle, fontSize = sizePageTitle, fontWeight = weightTitle, letterSpacing = (-0.3).sp, lineHeight = 28.sp)

    @get:Composable
    val title: TextStyle
        get() = TextStyle(color = DsColor.textTitle, fontSize = sizeTitle, fontWeight = weightBold, lineHeight = 25.sp)

    /** 主行标题 */
    @get:Composable
    val rowTitle: TextStyle
        get() = TextStyle(color = DsColor.textTitle, fontSize = 16.sp, fontWeight = weightBold, lineHeight = 22.sp)

    /** 副行说明 */
    @get:Composable
    val rowDesc: TextStyle
        get() = TextStyle(color = DsColor.textHelper, fontSize = sizeHelper, fontWeight = FontWeight.Normal, lineHeight = 18.sp)

    /**
     * Line height is relative here, unlike the fixed sp heights elsewhere: at sizeBody it works
     * out to 15sp × 1.4 = 21sp, and it scales if fontSize changes.
     */
    @get:Composable
    val body: TextStyle
        get() = TextStyle(color = DsColor.textBody, fontSize = sizeBody, fontWeight = FontWeight.Normal, lineHeight = 1.4.em)

    /** List item title: between rowTitle and body, for dense cards. */
    @get:Composable
    val itemTitle: TextStyle
        get() = TextStyle(color = DsColor.textTitle, fontSize = 15.sp, fontWeight = weightSemi, lineHeight = 21.sp)

    /** Caption under an item title: helper tone at the small size. */
    @get:Composable
    val captionSmall: TextStyle
        get() = TextStyle(color = DsColor.textHelper, fontSize = sizeSmall, fontWeight = FontWeight.Normal, lineHeight = 16.sp)

    /**
     * Helper, rowDesc and dialogMessage have identical values but are separate getters, so editing
     * one leaves the others unchanged.
     */
    @get:Composable
    val helper: TextStyle
        get() = TextStyle(color = DsColor.textHelper, fontSize = sizeHelper, fontWeight = FontWeight.Normal, lineHeight = 18.sp)

    /**
     * With no color set, the color stays unspecified, so the badge text takes its color from the
     * surrounding component or caller.
     */
    @get:Composable
    val badge: TextStyle
        get() = TextStyle(fontSize = sizeSmall, fontWeight = weightSemi, lineHeight = 16.sp)

    @get:Composable
    val sectionHeader: TextStyle
        get() = TextStyle(color = DsColor.textHelper, fontSize = sizeSmall, fontWeight = weightSemi, lineHeight = 16.sp)

    /**
     * The 16sp and 14sp sizes of the two button styles are literals, not taken from the six-size
     * scale above.
     */
    @get:Composable
    val button: TextStyle
        get() = TextStyle(fontSize = 16.sp, fontWeight = weightSemi, lineHeight = 21.sp)

    @get:Composable
    val buttonSmall: TextStyle
        get() = TextStyle(fontSize = 14.sp, fontWeight = weightSemi, lineHeight = 19.sp)

    @get:Composable
    val dialogTitle: TextStyle
        get() = TextStyle(color = DsColor.textTitle, fontSize = 17.sp, fontWeight = weightBold, lineHeight = 24.sp)

    @get:Composable
    val dialogMessage: TextStyle
        get() = TextStyle(color = DsColor.textHelper, fontSize = sizeHelper, fontWeight = FontWeight.Normal, lineHeight = 18.sp)

    @get:Composable
    val input: TextStyle
        get() = TextStyle(color = DsColor.textTitle, fontSize = sizeBody, fontWeight = FontWeight.Normal, lineHeight = 21.sp)

    /**
     * At 20sp the wheel item sits between sizePageTitle and sizeTitle and is also outside the
     * named size scale.
     */
    @get:Composable
    val wheelItem: TextStyle
        get() = TextStyle(color = DsColor.textTitle, fontSize = 20.sp, fontWeight = weightSemi, lineHeight = 26.sp)

    /** Slider 当前数值 */
    @get:Composable
    val sliderValue: TextStyle
        get() = TextStyle(color = DsColor.primary, fontSize = sizeSmall, fontWeight = weightBold)
}
