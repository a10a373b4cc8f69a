package com.cyrovio.schedule.compose.uikit

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/**
 * Canonical shape helpers for the compose DS.
 */
object DsShapes {

    /**
     * Each shape wraps the matching DsRadius value, so changing a radius there changes the shape
     * here.
     */
    val Xs: RoundedCornerShape = RoundedCornerShape(DsRadius.Xs)
    val Sm: RoundedCornerShape = RoundedCornerShape(DsRadius.Sm)

    val Input: RoundedCornerShape = RoundedCornerShape(DsRadius.Input)

    val Card: RoundedCornerShape = RoundedCornerShape(DsRadius.Card)

    val Group: RoundedCornerShape = RoundedCornerShape(DsRadius.Group)

    val Lg: RoundedCornerShape = RoundedCornerShape(DsRadius.Lg)
    val Dialog: RoundedCornerShape = RoundedCornerShape(DsRadius.Dialog)
    val Sheet: RoundedCornerShape = RoundedCornerShape(DsRadius.Sheet)         // all four corners
    /**
     * Top corners use DsRadius.Sheet and bottom corners stay square at 0.dp; Sheet above rounds
     * all four.
     */
    val SheetTop: RoundedCornerShape = RoundedCornerShape(                      // top-only
        topStart = DsRadius.Sheet,
        topEnd = DsRadius.Sheet,
        bottomStart = 0.dp,
        bottomEnd = 0.dp,
    )
    val Pill: RoundedCornerShape = RoundedCornerShape(DsRadius.Pill)
}
