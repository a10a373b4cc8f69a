/*
 * Maps each motion preset to a token name string. Most names are the lowercase entry name, but
 * Sheet and Dialog map to names ending in -enter.
 */
package com.cyrovio.schedule.compose.uikit2

/** 运动预设枚举。 */
enum class DsMotionPreset {
    Enter, Exit, Expand, Collapse, Sheet, Dialog, Crossfade, Shared;

    /** 返回对应的 token 运动名称。 */
    fun tokenName(): String = when (this) {
        Enter -> "enter"
        Exit -> "exit"
        Expand -> "expand"
        Collapse -> "collapse"
        Sheet -> "sheet-enter"
        Dialog -> "dialog-enter"
        Crossfade -> "crossfade"
        Shared -> "shared"
    }
}
