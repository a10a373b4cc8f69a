/*
 * Builds a DsSemanticPalette by mapping uikit2 semantic color roles to colors from the uikit
 * DsColor theme. Because it is @Composable, it can only be called during composition. The palette
 * therefore follows whichever theme is active at the call site. The JvmName annotation fixes the
 * Java-facing class name that holds this top-level function.
 */
@file:JvmName("DsTokens2Kt")

package com.cyrovio.schedule.compose.uikit2

import androidx.compose.runtime.Composable
import com.cyrovio.schedule.compose.uikit.DsColor

/**
 * 构建 uikit2 语义色板 — 桥接 [DsColor] 当前主题。
 */
@Composable
fun dsBuildSemanticPalette(): DsSemanticPalette {
    // Disabled 用文字 helper 角色色 + alpha 0.48 近似
    val textDisabled = DsColor.textHelper.copy(alpha = 0.48f)

    // FocusRing reuses primary, so both roles always resolve to the same color. Role names don't
    // mirror DsColor names (Background comes from bgPage, Surface from bgCard, SurfaceElevated
    // from surface, Scrim from bgOverlay, Pressed from bgPress). Look roles up in this table
    // rather than guessing by name.
    return DsSemanticPalette(
        mapOf(
            DsSemanticRole.Primary to DsColor.primary,
            DsSemanticRole.OnPrimary to DsColor.onPrimary,
            DsSemanticRole.PrimarySoft to DsColor.primarySoft,
            DsSemanticRole.PrimaryPress to DsColor.primaryPress,

            DsSemanticRole.TextTitle to DsColor.textTitle,
            DsSemanticRole.TextBody to DsColor.textBody,
            DsSemanticRole.TextHelper to DsColor.textHelper,
            DsSemanticRole.TextPlaceholder to DsColor.textPlaceholder,

            DsSemanticRole.Background to DsColor.bgPage,
            DsSemanticRole.Surface to DsColor.bgCard,
            DsSemanticRole.SurfaceElevated to DsColor.surface,
            DsSemanticRole.InputSurface to DsColor.inputBg,

            DsSemanticRole.Outline to DsColor.border,
            DsSemanticRole.Divider to DsColor.divider,
            DsSemanticRole.LineStrong to DsColor.lineStrong,
            DsSemanticRole.LineSoft to DsColor.lineSoft,

            DsSemanticRole.Success to DsColor.success,
            DsSemanticRole.SuccessSoft to DsColor.successSoft,
            DsSemanticRole.SuccessText to DsColor.successText,
            DsSemanticRole.Error to DsColor.error,
            DsSemanticRole.ErrorSoft to DsColor.errorSoft,
            DsSemanticRole.ErrorText to DsColor.errorText,
            DsSemanticRole.Warning to DsColor.warning,
            DsSemanticRole.WarningSoft to DsColor.warningSoft,
            DsSemanticRole.WarningText to DsColor.warningText,
            DsSemanticRole.Info to DsColor.info,
            DsSemanticRole.InfoSoft to DsColor.infoSoft,
            DsSemanticRole.Accent to DsColor.accent,

            DsSemanticRole.Scrim to DsColor.bgOverlay,
            DsSemanticRole.Pressed to DsColor.bgPress,
            DsSemanticRole.Disabled to textDisabled,
            DsSemanticRole.FocusRing to DsColor.primary,
        )
    )
}
