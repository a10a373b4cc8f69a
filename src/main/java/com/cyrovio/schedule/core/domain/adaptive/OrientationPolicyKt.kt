/*
 * Top-level helpers that preview an orientation without a full request, decide whether to animate
 * a change, and map a rotation suggestion to a window orientation or to its effect on pane count.
 */
@file:JvmName("OrientationPolicyKt")

package com.cyrovio.schedule.core.domain.adaptive

fun orientationLabel(window: WindowSizeClass2): String = window.orientation.label

/** 在给定用户偏好下预览请求的屏幕方向。 */
fun previewRequestedOrientation(
    window: WindowSizeClass2,
    preference: OrientationPreference
): ScreenOrientation {
    // Unlike resolve, this preview ignores window mode, rotation lock and content; for example, a
    // 400dp-tall landscape window with FollowSystem previews UserPortrait.
    preference.forcedOrientation()?.let { return it }
    if (window.isTabletop()) return ScreenOrientation.Sensor
    return when {
        window.isLandscape && window.heightDp < OrientationPolicy.LandscapeNudgeHeightDp ->
            ScreenOrientation.UserPortrait
        else -> ScreenOrientation.Unspecified
    }
}

private fun WindowSizeClass2.isTabletop(): Boolean = fold.isTabletop

/**
 * No change, or Square on either side, means no animation.
 */
fun shouldAnimateOrientation(from: WindowOrientation, to: WindowOrientation): Boolean =
    from != to && from != WindowOrientation.Square && to != WindowOrientation.Square

fun RotationSuggestion.targetOrientation(): WindowOrientation = when (target) {
    ScreenOrientation.Landscape, ScreenOrientation.UserLandscape -> WindowOrientation.Landscape
    ScreenOrientation.Portrait, ScreenOrientation.UserPortrait -> WindowOrientation.Portrait
    else -> WindowOrientation.Square
}

/**
 * Compares recommended pane counts for the window as given and for its rotated copy.
 */
fun RotationSuggestion.changesPaneCount(window: WindowSizeClass2): Boolean {
    val now = LayoutStrategyResolver.recommendPaneCount(LayoutRequest(window))
    val rotated = LayoutStrategyResolver.recommendPaneCount(
        LayoutRequest(window.rotated())
    )
    return now != rotated
}
