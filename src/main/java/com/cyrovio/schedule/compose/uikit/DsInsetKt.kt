/*
 * Applies DsInset values as modifiers and padding: a top bar that includes the status bar,
 * horizontal safe-area padding, and bottom padding for floating elements as either a Modifier or
 * PaddingValues.
 */
@file:JvmName("DsInsetKt")

package com.cyrovio.schedule.compose.uikit

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Total height is the status bar plus height, e.g. 24dp + 58dp = 82dp. The padding keeps content
 * in the lower 58dp, and consuming the insets stops children from padding the status bar again.
 */
@Composable
fun Modifier.dsTopBar(height: Dp = 58.dp): Modifier {
    val statusTop = DsInset.statusTop()
    return this.height(statusTop + height)
        .windowInsetsPadding(WindowInsets.statusBars)
        .consumeWindowInsets(WindowInsets.statusBars)
}

/**
 * Gives the same total as dsTopBar, for content that must start below the bar.
 */
@Composable
fun dsTopBarOccupiedHeight(height: Dp = 58.dp): Dp =
    DsInset.statusTop() + height

@Composable
fun Modifier.dsSafeHorizontal(): Modifier =
    padding(start = DsInset.safeLeft(), end = DsInset.safeRight())

/**
 * No lift is passed, so spacing is the gap used here and in the PaddingValues form.
 */
@Composable
fun Modifier.dsBottomFloating(spacing: Dp = 16.dp, barClearance: Dp = 0.dp): Modifier =
    padding(bottom = DsInset.bottomFloatingPadding(spacing = spacing, barClearance = barClearance))

@Composable
fun dsBottomFloatingPaddingValues(spacing: Dp = 16.dp, barClearance: Dp = 0.dp): PaddingValues =
    PaddingValues(
        bottom = DsInset.bottomFloatingPadding(spacing = spacing, barClearance = barClearance)
    )

/**
 * Returns the receiver unchanged.
 */
fun Modifier.dsHost(): Modifier = this
