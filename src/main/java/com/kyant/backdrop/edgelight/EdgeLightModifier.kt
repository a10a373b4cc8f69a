package com.kyant.backdrop.edgelight

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape

/**
 * Adds an edge light effect to the modifier using the specified [shape].
 *
 * @param shape The shape to use for the edge light effect.
 * @param edgeLight The edge light properties.
 */
fun Modifier.edgeLight(shape: Shape, edgeLight: EdgeLight = EdgeLight.default): Modifier =
    this.then(EdgeLightElement(shape) { edgeLight })

/**
 * Adds an edge light effect to the modifier using the specified [shape] and [edgeLight].
 *
 * @param shape The shape to use for the edge light effect.
 * @param edgeLight The edge light properties, or `null` to disable the effect.
 */
fun Modifier.edgeLight(shape: Shape, edgeLight: () -> EdgeLight? = { EdgeLight.default }): Modifier =
    this.then(EdgeLightElement(shape, edgeLight))

/**
 * Conditionally adds an edge light effect to the modifier using the specified [shape].
 *
 * @param shape The shape to use for the edge light effect.
 * @param condition The condition to determine whether to add the edge light effect.
 * @param edgeLight The edge light properties used if the condition is true.
 */
fun Modifier.edgeLightIf(
    shape: Shape,
    condition: Boolean,
    edgeLight: EdgeLight = EdgeLight.default
): Modifier = this.then(
    EdgeLightElement(
        shape,
        if (condition) {
            { edgeLight }
        } else {
            { null }
        }
    )
)
