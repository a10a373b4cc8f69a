package com.cyrovio.schedule.compose.uikit

import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import com.kyant.capsule.ContinuousRoundedRectangle

/** Continuous-corner rounded rectangle shape. */
fun dsContinuousShape(radius: Dp): Shape = ContinuousRoundedRectangle(radius)
