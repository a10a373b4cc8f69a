/*
 * Simulates a foldable window for previews, holding its size in dp, posture, hinge ratio and pane
 * preference in snapshot state. Mutators clamp width to 280–1440, height to 360–1200 and hinge
 * ratio to 0.3–0.7. setSize and updateHingeRatio skip non-finite numbers. foldState builds a
 * FoldableState from posture, size and hinge ratio. window passes the size, a font scale and that
 * fold state to WindowSizeClass2.from. Both read the current values at each call, so they reflect
 * the latest setters.
 */
package com.cyrovio.schedule.compose.adaptive

import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import com.cyrovio.schedule.core.domain.adaptive.DevicePosture
import com.cyrovio.schedule.core.domain.adaptive.DevicePreset
import com.cyrovio.schedule.core.domain.adaptive.FoldableState
import com.cyrovio.schedule.core.domain.adaptive.PanePreference
import com.cyrovio.schedule.core.domain.adaptive.WindowSizeClass2

/**
 * Range-stable preview state. Values are normalized to their accepted ranges
 * in the primary constructor; non-finite inputs fall back to the defaults.
 */
class FoldablePreviewState(
    initialWidthDp: Float = 673f,
    initialHeightDp: Float = 841f,
    initialPosture: DevicePosture = DevicePosture.Book,
    initialHingeRatio: Float = 0.5f,
    initialPreference: PanePreference = PanePreference.Auto,
) {
    /**
     * Non-finite starting values fall back to the defaults that reset restores, e.g. a NaN width
     * gives 673.
     */
    private val widthDpState = mutableFloatStateOf(
        value = if (initialWidthDp.isFinite()) initialWidthDp.coerceIn(280f, 1_440f) else 673f,
    )
    private val heightDpState = mutableFloatStateOf(
        value = if (initialHeightDp.isFinite()) initialHeightDp.coerceIn(360f, 1_200f) else 841f,
    )
    private val postureState = mutableStateOf(value = initialPosture)
    private val hingeRatioState = mutableFloatStateOf(
        value = if (initialHingeRatio.isFinite()) initialHingeRatio.coerceIn(0.3f, 0.7f) else 0.5f,
    )
    private val preferenceState = mutableStateOf(value = initialPreference)

    var widthDp: Float
        get() = widthDpState.floatValue
        private set(value) {
            widthDpState.floatValue = value
        }

    var heightDp: Float
        get() = heightDpState.floatValue
        private set(value) {
            heightDpState.floatValue = value
        }

    var posture: DevicePosture
        get() = postureState.value
        private set(value) {
            postureState.value = value
        }

    var hingeRatio: Float
        get() = hingeRatioState.floatValue
        private set(value) {
            hingeRatioState.floatValue = value
        }

    var preference: PanePreference
        get() = preferenceState.value
        private set(value) {
            preferenceState.value = value
        }

    /**
     * Book and Tabletop use a fixed 22 dp hinge. Any other posture besides Folded yields
     * FoldableState.None.
     */
    fun foldState(): FoldableState = when (posture) {
        // Book and Tabletop differ only in the factory called, and both receive the current size,
        // a fixed 22 dp hinge and the current ratio.
        DevicePosture.Book -> FoldableState.book(widthDp, heightDp, 22f, hingeRatio)

        DevicePosture.Tabletop -> FoldableState.tabletop(widthDp, heightDp, 22f, hingeRatio)

        DevicePosture.Folded -> FoldableState.folded()
        else -> FoldableState.None
    }

    fun window(fontScale: Float = 1f): WindowSizeClass2 = WindowSizeClass2.from(
        widthDp,
        heightDp,
        fontScale,
        foldState(),
    )

    fun applyPreset(preset: DevicePreset) {
        // Preset sizes are clamped like manual ones, e.g. a 1600 dp wide preset becomes 1440.
        widthDp = preset.widthDp.coerceIn(280f, 1_440f)
        heightDp = preset.heightDp.coerceIn(360f, 1_200f)
        posture = preset.fold.posture
        // A preset without a hinge keeps the previous ratio. Otherwise the ratio is the hinge
        // centre divided by the preset's unclamped width (vertical hinge) or height, floored at 1
        // dp. For example, centre 420 over 840 gives 0.5, and centre 100 over 840 gives 0.119,
        // clamped to 0.3.
        preset.fold.hinge?.let { hinge ->
            hingeRatio = if (hinge.isVertical) {
                (hinge.centerXDp / preset.widthDp.coerceAtLeast(1f)).coerceIn(0.3f, 0.7f)
            } else {
                (hinge.centerYDp / preset.heightDp.coerceAtLeast(1f)).coerceIn(0.3f, 0.7f)
            }
        }
    }

    fun setSize(
        width: Float,
        height: Float,
    ) {
        // Each dimension is checked on its own, so a NaN height still lets a valid width through.
        if (width.isFinite()) widthDp = width.coerceIn(280f, 1_440f)
        if (height.isFinite()) heightDp = height.coerceIn(360f, 1_200f)
    }

    fun updatePosture(value: DevicePosture) {
        posture = value
        // Switching to Book on a portrait window widens it to at least 673 dp, e.g. 400×841
        // becomes 673×841. Landscape windows and heights stay unchanged.
        if (value == DevicePosture.Book && widthDp < heightDp) {
            widthDp = widthDp.coerceAtLeast(673f)
        }
    }

    fun updateHingeRatio(value: Float) {
        if (value.isFinite()) {
            hingeRatio = value.coerceIn(0.3f, 0.7f)
        }
    }

    fun updatePreference(value: PanePreference) {
        preference = value
    }

    fun reset() {
        widthDp = 673f
        heightDp = 841f
        posture = DevicePosture.Book
        hingeRatio = 0.5f
        preference = PanePreference.Auto
    }
}
