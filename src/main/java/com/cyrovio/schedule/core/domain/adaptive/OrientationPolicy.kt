/*
 * Turns an orientation request into a decision. resolve walks a fixed priority list and returns at
 * the first matching check. Every decision built through decision also carries suggest's separate
 * rotation nudge. The remaining helpers compare layouts before and after rotation through
 * LayoutStrategyResolver.
 */
package com.cyrovio.schedule.core.domain.adaptive

import kotlin.math.roundToInt

object OrientationPolicy {

    /**
     * A fontScale of exactly 1.6 already counts as large.
     */
    const val LargeFontPortraitThreshold = 1.6f

    /**
     * Landscape windows shorter than this get a portrait nudge, and previewRequestedOrientation
     * reuses the same cut-off.
     */
    const val LandscapeNudgeHeightDp = 420f

    /**
     * Gates the landscape nudge for any landscape-preferring content, not only schedules.
     */
    const val ScheduleNudgeWidthDp = 640f

    /**
     * Order matters: system-controlled windows beat the user's preference, which beats posture,
     * content and keyboard, so a forced Portrait is ignored in picture-in-picture. lockActive is
     * true only in the preference branch.
     */
    fun resolve(request: OrientationRequest): OrientationDecision {
        if (request.isPip) {
            return decision(
                request, ScreenOrientation.Unspecified, false, false,
                OrientationReason.Pip, false, "画中画窗口方向由系统决定，应用不请求方向。"
            )
        }
        if (request.isMultiWindow) {
            return decision(
                request, ScreenOrientation.Unspecified, false, false,
                OrientationReason.MultiWindow, false, "分屏/自由窗口中方向由系统与用户控制，应用不锁定。"
            )
        }
        request.preference.forcedOrientation()?.let { forced ->
            return decision(
                request, forced, false, true, OrientationReason.UserPreference, false,
                "用户在设置中选择了${request.preference.label}。"
            )
        }
        if (request.tabletop) {
            return decision(
                request, ScreenOrientation.Sensor, true, false, OrientationReason.FoldPosture, true,
                "折叠屏桌面态：保持传感器，内容按上下分区排布。"
            )
        }
        if (request.content == OrientationContent.Video) {
            return decision(
                request, ScreenOrientation.FullSensor, true, false,
                OrientationReason.ContentRequiresWide, true,
                "视频内容使用全传感器，转成横屏即全屏播放。"
            )
        }
        if (request.hasHardwareKeyboard) {
            return decision(
                request, ScreenOrientation.Sensor, true, false,
                OrientationReason.HardwareKeyboard, true, "检测到外接键盘，允许传感器横竖切换。"
            )
        }
        // Checked after video and keyboard, so those two still get the sensor with the lock off,
        // and every later branch can assume auto-rotate is on.
        if (!request.autoRotateEnabled) {
            return decision(
                request, ScreenOrientation.Unspecified, false, false,
                OrientationReason.AutoRotateOff, false, "系统旋转锁已关闭；应用不再覆盖用户选择。"
            )
        }
        // Example: a landscape phone at fontScale 1.8 asks for UserPortrait, while the same phone
        // in portrait falls through.
        if (request.deviceClass == DeviceClass.Phone &&
            request.window.fontScale >= LargeFontPortraitThreshold &&
            request.window.isLandscape
        ) {
            return decision(
                request, ScreenOrientation.UserPortrait, false, false,
                OrientationReason.AccessibilityLargeFont, false,
                "字体 ${request.window.fontScale}× 的横屏手机正文过窄，偏好竖屏。"
            )
        }
        // canRotate is always true here, since the lock-off case has already returned.
        if (request.wideByNature) {
            return decision(
                request, ScreenOrientation.Unspecified, false, false,
                OrientationReason.DeviceDefault, request.autoRotateEnabled,
                "平板/桌面默认不锁定，交给系统旋转锁。"
            )
        }

        // Only phones reach this point; landscape-preferring content gets Sensor, and the rest is
        // left to the system.
        val requested = if (request.content.prefersLandscape) {
            ScreenOrientation.Sensor
        } else {
            ScreenOrientation.Unspecified
        }
        return decision(
            request, requested, request.content.prefersLandscape, false,
            OrientationReason.DeviceDefault, true,
            if (request.content.prefersLandscape) {
                "手机${request.content.label}页允许传感器，横屏时自动展开宽布局。"
            } else {
                "手机默认跟随系统方向。"
            }
        )
    }

    /**
     * Runs the full resolve, suggestion included, just to read one flag.
     */
    fun canRotate(request: OrientationRequest): Boolean = resolve(request).canRotate

    /**
     * Returns null unless the app may rotate and nudgePriority is positive; otherwise the first
     * matching branch wins.
     */
    fun suggest(request: OrientationRequest): RotationSuggestion? {
        if (request.isPip || request.isMultiWindow) return null
        if (request.preference != OrientationPreference.FollowSystem) return null
        if (request.tabletop) return null
        if (!request.autoRotateEnabled) return null
        if (request.content.nudgePriority <= 0) return null

        val window = request.window
        return when {
            // Example: a 411.4dp-wide portrait window gets an id of rotate-landscape- plus the
            // lowercased content name, and the Schedule text shows 411dp.
            window.isPortrait && window.widthDp < ScheduleNudgeWidthDp &&
                request.content.prefersLandscape -> RotationSuggestion(
                id = "rotate-landscape-${request.content.name.lowercase()}",
                title = "横屏查看更完整",
                body = when (request.content) {
                    OrientationContent.Schedule ->
                        "横屏后周课表可同时看到 7 天与完整节次，${window.widthDp.roundToInt()}dp 竖屏会压缩列宽。"
                    OrientationContent.Video -> "横屏可全屏播放，画面更大。"
                    OrientationContent.Dashboard -> "横屏后卡片可排成三栏。"
                    else -> "横屏可显示更多内容。"
                },
                actionLabel = "旋转",
                target = ScreenOrientation.Landscape,
                priority = request.content.nudgePriority
            )
            window.isLandscape && window.heightDp < LandscapeNudgeHeightDp &&
                !request.content.prefersLandscape -> RotationSuggestion(
                id = "rotate-portrait-${request.content.name.lowercase()}",
                title = "竖屏阅读更舒适",
                body = "${request.content.label}在 ${window.heightDp.roundToInt()}dp 高的横屏窗口中正文偏短。",
                actionLabel = "旋转",
                target = ScreenOrientation.Portrait,
                priority = 40
            )
            // Reached only by landscape-preferring content, since the branch above took every
            // other short-landscape case, so it fires only if Schedule is such content.
            window.isLandscape && window.heightDp < LandscapeNudgeHeightDp &&
                request.content == OrientationContent.Schedule -> RotationSuggestion(
                id = "rotate-portrait-schedule",
                title = "竖屏看整周",
                body = "当前高度 ${window.heightDp.roundToInt()}dp，课程卡较扁；竖屏可完整显示时间与地点。",
                actionLabel = "旋转",
                target = ScreenOrientation.Portrait,
                priority = 55
            )
            else -> null
        }
    }

    /**
     * Shared by every resolve branch. The suggestion is recomputed here, so it can be non-null
     * even when canRotate is false, as in the large-font branch.
     */
    private fun decision(
        request: OrientationRequest,
        requested: ScreenOrientation,
        allowSensor: Boolean,
        lockActive: Boolean,
        reason: OrientationReason,
        canRotate: Boolean,
        explanation: String
    ): OrientationDecision = OrientationDecision(
        requested = requested,
        allowSensor = allowSensor,
        lockActive = lockActive,
        reason = reason,
        canRotate = canRotate,
        tabletopMode = request.tabletop,
        suggestion = suggest(request),
        explanation = explanation
    )

    fun rotatedWindow(window: WindowSizeClass2): WindowSizeClass2 = window.rotated()

    /**
     * Resolves the layout for the current window and for its rotated copy, with all other fields
     * unchanged, and compares the pane counts.
     */
    fun rotationChangesPanes(request: LayoutRequest): Boolean {
        val before = LayoutStrategyResolver.resolve(request).paneCount
        val after = LayoutStrategyResolver.resolve(
            request.copy(window = request.window.rotated())
        ).paneCount
        return before != after
    }

    /**
     * 480dp is above the 420dp nudge cut, so a 450dp-tall landscape window counts as short yet
     * gets no nudge.
     */
    fun isShortLandscape(window: WindowSizeClass2): Boolean =
        window.isLandscape && window.heightDp < 480f
}
