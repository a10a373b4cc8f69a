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
    val xs: RoundedCornerShape = RoundedCornerShape(DsRadius.xs)
    val sm: RoundedCornerShape = RoundedCornerShape(DsRadius.sm)

    val input: RoundedCornerShape = RoundedCornerShape(DsRadius.input)

    val card: RoundedCornerShape = RoundedCornerShape(DsRadius.card)

    val group: RoundedCornerShape = RoundedCornerShape(DsRadius.group)

    val lg: RoundedCornerShape = RoundedCornerShape(DsRadius.lg)
    val dialog: RoundedCornerShape = RoundedCornerShape(DsRadius.dialog)
    val sheet: RoundedCornerShape = RoundedCornerShape(DsRadius.sheet)         // all four corners
    /**
     * Top corners use DsRadius.sheet and bottom corners stay square at 0.dp; Sheet above rounds
     * all four.
     */
    val sheetTop: RoundedCornerShape = RoundedCornerShape(                      // top-only
        topStart = DsRadius.sheet,
        topEnd = DsRadius.sheet,
        bottomStart = 0.dp,
        bottomEnd = 0.dp,
    )
    val pill: RoundedCornerShape = RoundedCornerShape(DsRadius.pill)
}
