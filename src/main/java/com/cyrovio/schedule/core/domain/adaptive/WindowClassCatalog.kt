/*
 * Static catalog of window breakpoints: display rows for width, height and aspect-ratio classes,
 * plus lookups that map a width class to a default pane count and a navigation style. The row
 * lists are built once, when the object is first used. summarize joins a WindowSizeClass2's three
 * class labels with the two width lookups into one line. Only width decides panes and navigation;
 * height and aspect appear only as labels.
 */
package com.cyrovio.schedule.core.domain.adaptive

/** 窗口断点目录：宽度、高度与宽高比分档。 */
object WindowClassCatalog {

    /**
     * Width rows run from Compact to ExtraExpanded. rangeLabel comes from the enum's
     * getRangeLabel, but defaultPanes and navigation are written out here, so editing
     * defaultPaneCount or defaultNavigation does not change these rows.
     */
    val widthRows: List<WidthBreakpointRow> = listOf(
        WidthBreakpointRow(
            widthClass = WindowWidthClass.Compact,
            rangeLabel = WindowWidthClass.Compact.getRangeLabel(),
            defaultPanes = 1,
            navigation = "底部栏",
            examples = "360/412dp 手机、分屏窄窗",
        ),
        WidthBreakpointRow(
            widthClass = WindowWidthClass.Medium,
            rangeLabel = WindowWidthClass.Medium.getRangeLabel(),
            defaultPanes = 2,
            navigation = "导航栏（Rail）",
            examples = "673dp 折叠屏展开、800dp 平板竖屏",
        ),
        WidthBreakpointRow(
            widthClass = WindowWidthClass.Expanded,
            rangeLabel = WindowWidthClass.Expanded.getRangeLabel(),
            defaultPanes = 2,
            navigation = "导航栏",
            examples = "1280×800 平板横屏、900dp 桌面窗",
        ),
        WidthBreakpointRow(
            widthClass = WindowWidthClass.ExtraExpanded,
            rangeLabel = WindowWidthClass.ExtraExpanded.getRangeLabel(),
            defaultPanes = 3,
            navigation = "展开式导航栏",
            examples = "1440dp 桌面 / 超宽分屏",
        ),
    )

    val heightRows: List<HeightBreakpointRow> = listOf(
        HeightBreakpointRow(
            heightClass = WindowHeightClass.CompactHeight,
            rangeLabel = WindowHeightClass.CompactHeight.rangeLabel,
            verticalBudget = "仅单行顶栏 + 内容",
            note = "横屏手机、键盘弹起、分屏下半窗；不纵排三栏",
        ),
        HeightBreakpointRow(
            heightClass = WindowHeightClass.MediumHeight,
            rangeLabel = WindowHeightClass.MediumHeight.rangeLabel,
            verticalBudget = "顶栏 + 两栏内容",
            note = "常规手机竖屏、平板横屏",
        ),
        HeightBreakpointRow(
            heightClass = WindowHeightClass.ExpandedHeight,
            rangeLabel = WindowHeightClass.ExpandedHeight.rangeLabel,
            verticalBudget = "顶栏 + 三栏纵排",
            note = "平板竖屏、桌面高窗",
        ),
    )

    /**
     * The rows follow the declaration order of AspectRatioBand.entries. The when has no else
     * branch, so a new band will not compile until it gets a range label here. These range strings
     * are display text only and nothing here classifies a ratio.
     */
    val aspectRows: List<AspectBreakpointRow> = AspectRatioBand.entries.map { band ->
        AspectBreakpointRow(
            band = band,
            label = band.label,
            rangeLabel = when (band) {
                AspectRatioBand.Tall -> "< 0.75"
                AspectRatioBand.Portrait -> "0.75–1.00"
                AspectRatioBand.Balanced -> "1.00–1.20"
                AspectRatioBand.Landscape -> "1.20–1.80"
                AspectRatioBand.Wide -> "≥ 1.80"
            },
            description = band.description,
        )
    }

    /**
     * Medium and Expanded both give 2 panes, and ExtraExpanded is the only class that gives 3.
     */
    fun defaultPaneCount(widthClass: WindowWidthClass): Int = when (widthClass) {
        WindowWidthClass.Compact -> 1
        WindowWidthClass.Medium -> 2
        WindowWidthClass.Expanded -> 2
        WindowWidthClass.ExtraExpanded -> 3
    }

    /**
     * Expanded and ExtraExpanded return the same label.
     */
    fun defaultNavigation(widthClass: WindowWidthClass): String = when (widthClass) {
        WindowWidthClass.Compact -> "底部栏"
        WindowWidthClass.Medium -> "导航栏（Rail）"
        WindowWidthClass.Expanded -> "导航栏"
        WindowWidthClass.ExtraExpanded -> "导航栏"
    }

    /**
     * Only the width class feeds the part after the arrow. For example, any Medium-width window
     * ends with "→ 2 栏 / 导航栏（Rail）", whatever its height class or aspect band.
     */
    fun summarize(window: WindowSizeClass2): String =
        "${window.widthClass.label}宽 · ${window.heightClass.label} · ${window.aspectBand.label}" +
        " → ${defaultPaneCount(window.widthClass)} 栏 / ${defaultNavigation(window.widthClass)}"
}
