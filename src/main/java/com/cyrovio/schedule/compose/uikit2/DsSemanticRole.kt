/*
 * Lists the color roles keyed in DsSemanticPalette: brand, text, surfaces, lines, status tones
 * with soft and text variants, and interaction states.
 */
package com.cyrovio.schedule.compose.uikit2

enum class DsSemanticRole {
    Primary, OnPrimary, PrimarySoft, PrimaryPress,
    TextTitle, TextBody, TextHelper, TextPlaceholder,
    Background, Surface, SurfaceElevated, InputSurface,
    Outline, Divider, LineStrong, LineSoft,
    Success, SuccessSoft, SuccessText,
    Error, ErrorSoft, ErrorText,
    Warning, WarningSoft, WarningText,
    Info, InfoSoft, Accent, Scrim, Pressed, Disabled, FocusRing,
}
