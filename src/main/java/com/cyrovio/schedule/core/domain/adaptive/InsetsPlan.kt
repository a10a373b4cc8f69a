package com.cyrovio.schedule.core.domain.adaptive

import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Complete inset plan for one frame on one screen.
 *
 * Sub-slots are read off it via [forRole].
 *
 * The eight surfaces exposed:
 * - host / topBar / content / bottomBar / floating / sheet / dialog / hinge
 *
 * Plus a few derived metrics ([consumedTopDp], [consumedBottomDp]) that floating
 * UI can read without unpacking [EdgeInsets].
 */
data class InsetsPlan(
    // --- Eight primary insets slots --------------------------------------
    val host: EdgeInsets,
    val topBar: EdgeInsets,
    val content: EdgeInsets,
    val bottomBar: EdgeInsets,
    val floating: EdgeInsets,
    val sheet: EdgeInsets,
    val dialog: EdgeInsets,
    val hinge: EdgeInsets,

    // --- Derived metrics that overlays care about -----------------------
    /** Top dp consumed by topBar. */
    val consumedTopDp: Float,
    /** Side dp consumed. */
    val consumedSideDp: Float,
    /** Bottom dp consumed by bottom bar / IME. */
    val consumedBottomDp: Float,
    /** Keyboard height in dp. */
    val imeHeightDp: Float,
    /** Keyboard animation progress. */
    val imeProgress: Float,
    /** True when the keyboard is visible. */
    val keyboardVisible: Boolean,
    /** Safe-drawing insets. */
    val safeDrawing: EdgeInsets,
    /** Width of the hinge gap in dp (0 if no hinge). */
    val hingeGapDp: Float,
    val navigationMode: NavigationMode,
    /** Diagnostic messages from inset compensators (empty = clean plan). */
    val warnings: List<String>,
) {
    /**
     * Return the [EdgeInsets] that [role] is allowed to render inside.
     */
    fun forRole(role: InsetRole): EdgeInsets = when (role) {
        // No else branch: this when is an expression, so adding an InsetRole value without a
        // matching branch here stops compilation rather than silently handing that role some other
        // slot's insets.
        InsetRole.Host -> host
        InsetRole.TopBar -> topBar
        InsetRole.Content -> content
        InsetRole.BottomBar -> bottomBar
        InsetRole.Floating -> floating
        InsetRole.Sheet -> sheet
        // No branch returns hinge, so forRole never yields the hinge slot; callers that need the
        // hinge insets read the hinge property directly.
        InsetRole.Dialog -> dialog
    }

    /** Convenience: float dp height the floating layer must clear vertically. */
    val floatingBottomDp: Float get() = floating.bottom

    /** Convenience: top dp of the content slot. */
    val contentTopDp: Float get() = content.top

    /** Larger of the content slot's left and right insets. */
    val contentSideDp: Float get() = max(content.left, content.right)

    /** True when any compensator emitted a warning. */
    val hasWarnings: Boolean get() = warnings.isNotEmpty()

    /** Short summary for log/telemetry. */
    fun describe(): String =
        "host[${host.describe()}] content[${content.describe()}] " +
            "bottom[${bottomBar.describe()}] ime=${imeHeightDp.roundToInt()}dp " +
            "hinge=${hingeGapDp.roundToInt()}dp"
}
