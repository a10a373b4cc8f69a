package com.cyrovio.schedule.compose.uikit

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.ranges.ClosedFloatingPointRange
import kotlin.ranges.coerceIn

/**
 * A titled slider row with a value label, an optional badge, a track and an edit dialog.
 */
@Composable
fun DsSliderRow(
    title: String, value: Float, onValueChange: (Float) -> Unit, valueRange: ClosedFloatingPointRange<Float>, modifier: Modifier = Modifier, desc: String? = null, steps: List<Float> = emptyList(), unit: String = "", decimals: Int = 0, editable: Boolean = true, enabled: Boolean = true, badgeText: String? = null, onValueChangeFinished: (() -> Unit)? = null
) {
    val quantizedValue = dsQuantize(value, steps)
    val hasSteps = steps.isNotEmpty()
    val haptic = rememberDsHaptic()
    val showEditDialogState = remember { mutableStateOf(false) }
    var showEditDialog by showEditDialogState

    // A non-positive span falls back to 1 so the fraction math stays defined
    val span = (valueRange.endInclusive - valueRange.start)
        .takeIf { it > 0f } ?: 1f
    // Value under the finger while dragging; NaN when no drag is in progress
    var pendingError by remember { mutableFloatStateOf(Float.NaN) }
    val mapped = value
    // While a drag is in progress the thumb follows the raw finger position rather than the
    // snapped value, so it moves smoothly between steps.
    val renderValue = if (pendingError.isNaN()) mapped else pendingError
    // The label still shows the snapped value, even while the thumb sits between steps.
    val displayValue = dsQuantize(renderValue, steps)

    // Fraction of the track that is filled, clamped to 0..1. For example, range 10..30 with a
    // render value of 15 gives 0.25.
    val target = ((renderValue - valueRange.start) / span).coerceIn(0f, 1f)

    val dividerColor = DsColor.divider
    val primary = DsColor.primary
    val surfaceColor = DsColor.surface
    val textBodyColor = DsColor.textBody

    // A disabled row is dimmed to 0.45 alpha, and the gesture handlers and the edit click are not
    // installed.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .alpha(if (enabled) 1f else 0.45f)
            .padding(horizontal = DsRowMetric.hPadding)
            .padding(top = 12.dp, bottom = 14.dp)
    ) {
        if (desc != null) {
            DsText(desc, DsType.rowDesc, Modifier.padding(bottom = 4.dp))
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            DsText(
                text = title, style = DsType.helper.copy(
                    color = textBodyColor, fontWeight = FontWeight.W600
                ), modifier = Modifier.weight(1f), maxLines = 2
            )
            if (badgeText != null) {
                Spacer(Modifier.width(6.dp))
                DsBadge(badgeText, DsBadgeKind.Primary)
            }
            Spacer(Modifier.width(8.dp))
            val editableSource = remember { MutableInteractionSource() }
            val isEditablePressed by editableSource.collectIsPressedAsState()
            val bgPress = DsColor.bgPress
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (!isEditablePressed || !editable) Color.Transparent else bgPress)
                    .then(
                        if (editable && enabled) Modifier.clickable(
                            interactionSource = editableSource, indication = null
                        ) { showEditDialog = true }
                        else Modifier
                    )
                    .padding(horizontal = 6.dp, vertical = 2.dp)
            ) {
                DsText(
                    text = "${formatDsNumber(displayValue, decimals)}$unit",
                    style = DsType.sliderValue,
                    maxLines = 1
                )
            }
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(34.dp)
                .padding(top = 4.dp)
                .pointerInput(enabled, valueRange, hasSteps) {
                    if (!enabled) return@pointerInput
                    var lastEmitted = Float.NaN
                    fun emitAt(x: Float) {
                        // Maps x across the full box width. For example, x=150 on a 300px width
                        // with range 10..30 gives 20. Touches past either edge clamp to the range
                        // ends.
                        val valueAtTouch = valueRange.start + span * (x / size.width.toFloat()).coerceIn(0f, 1f)
                        pendingError = valueAtTouch
                        if (hasSteps) {
                            val steppedActual = dsQuantize(valueAtTouch, steps)
                            // Emits only when the snapped step changes, so the tick haptic and
                            // onValueChange fire once per step crossed. The first emit of a drag
                            // always passes because lastEmitted starts as NaN.
                            if (lastEmitted.isNaN() || abs(steppedActual - lastEmitted) >= 0.001f) {
                                lastEmitted = steppedActual
                                haptic(DsHaptic.Tick)
                                onValueChange(steppedActual)
                            }
                        } else {
                            // Without steps, every drag event reports the raw value.
                            onValueChange(valueAtTouch)
                        }
                    }
                    // Resetting both fields lets the thumb fall back to the committed value and
                    // lets the next drag emit on its first touch. Cancel takes the same path as
                    // end, so onValueChangeFinished fires either way.
                    fun finishDrag() {
                        if (hasSteps) {
                            haptic(DsHaptic.Release)
                        }
                        onValueChangeFinished?.invoke()
                        pendingError = Float.NaN
                        lastEmitted = Float.NaN
                    }
                    // onDragStart emits at the touch-down point, so the value jumps there before
                    // any movement.
                    detectHorizontalDragGestures(
                        onDragStart = { offset -> emitAt(offset.x) },
                        onDragEnd = { finishDrag() },
                        onDragCancel = { finishDrag() },
                        onHorizontalDrag = { change, _ ->
                            change.consume()
                            emitAt(change.position.x)
                        }
                    )
                }
                .pointerInput(enabled, valueRange, hasSteps) {
                    if (!enabled) return@pointerInput
                    detectTapGestures { offset ->
                        val valueAtTouch = valueRange.start + span * (offset.x / size.width.toFloat()).coerceIn(0f, 1f)
                        if (hasSteps) {
                            val steppedActual = dsQuantize(valueAtTouch, steps)
                            // A tap that lands on the step already selected emits no change. The
                            // release haptic and onValueChangeFinished still fire.
                            if (abs(steppedActual - dsQuantize(value, steps)) >= 0.0001f) {
                                haptic(DsHaptic.Tick)
                                onValueChange(steppedActual)
                            }
                            haptic(DsHaptic.Release)
                        } else {
                            onValueChange(valueAtTouch)
                        }
                        onValueChangeFinished?.invoke()
                        // Clears any leftover drag position so the thumb renders the committed
                        // value.
                        pendingError = Float.NaN
                    }
                }
        ) {
            val trackHeight = 6.dp
            val thumbRadius = 12.dp
            Canvas(
                Modifier
                    .fillMaxWidth()
                    .height(34.dp)
            ) {
                val centerY = size.height / 2f
                val thumbRadiusPx = thumbRadius.toPx()
                // The track is inset by the thumb radius on both sides so the thumb stays fully
                // inside the canvas at 0 and at 1. For example, a 300px width with a 36px radius
                // leaves a 228px track.
                val trackLeft = thumbRadiusPx
                val trackWidth = size.width - thumbRadiusPx * 2f
                val trackThickness = trackHeight.toPx()
                val cornerRadius = CornerRadius(trackThickness / 2f)

                drawRoundRect(
                    color = dividerColor,
                    topLeft = Offset(trackLeft, centerY - trackThickness / 2f),
                    size = Size(trackWidth, trackThickness),
                    cornerRadius = cornerRadius
                )
                drawRoundRect(
                    color = primary,
                    topLeft = Offset(trackLeft, centerY - trackThickness / 2f),
                    size = Size(trackWidth * target, trackThickness),
                    cornerRadius = cornerRadius
                )

                val thumbX = trackLeft + trackWidth * target
                drawCircle(
                    color = surfaceColor, radius = thumbRadiusPx, center = Offset(thumbX, centerY)
                )
                drawCircle(
                    color = primary,
                    radius = thumbRadiusPx,
                    center = Offset(thumbX, centerY),
                    style = Stroke(width = 3.dp.toPx())
                )
            }
        }
        // The dialog starts from the snapped value, and its result is snapped again, so a typed
        // value always lands on a step when steps exist.
        DsNumberEditDialog(showEditDialog,
            onDismiss = { showEditDialog = false },
            title = title,
            value = quantizedValue,
            valueRange = valueRange,
            decimals = decimals,
            unit = unit,
            onDone = { finalValue ->
                onValueChange(dsQuantize(finalValue, steps))
            })
    }
}
