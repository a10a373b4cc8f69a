/*
 * Quick-filter chips for the school picker, each carrying its fixed display label.
 */
package com.cyrovio.schedule.compose.school

/** picker 快捷项 chip。 */
internal enum class SchoolPickerChip(val label: String) {
    ALL("全部"),
    MONDAY("周一起"),
    SUNDAY("周日起"),
    ELEVEN("11 节"),
    TWELVE("12 节"),
    VPN("需 VPN"),
    CUSTOM("自定义"),
}
