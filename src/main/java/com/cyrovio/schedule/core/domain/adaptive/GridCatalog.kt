/*
 * Lists expected course, gallery and quick-action column counts at five reference widths, and
 * checks them against AdaptiveGrid.resolve. computed wraps a width, card kind and font scale in a
 * GridRequest and resolves it. mismatches walks every row and resolves each of the three kinds at
 * that row's width.
 */
package com.cyrovio.schedule.core.domain.adaptive

/** 预设校验目录。 */
object GridCatalog {
    /**
     * 关键宽度档位：覆盖 360（小屏）/ 412（常规手机）/ 673（折叠屏展开）/ 800 / 1280。
     * 列数期望：手机常规档 = 2，折叠屏展开 = 4，平板横屏 = 6。
     */
    val rows: List<GridPresetRow> = listOf(
        GridPresetRow("小屏手机",   360f, 2, 2, 3, GridDensity.Compact),
        GridPresetRow("常规手机",   412f, 2, 2, 3, GridDensity.Comfortable),
        GridPresetRow("折叠展开",   673f, 4, 4, 6, GridDensity.Comfortable),
        GridPresetRow("平板竖屏",   800f, 4, 5, 6, GridDensity.Comfortable),
        GridPresetRow("平板横屏",  1280f, 6, 6, 6, GridDensity.Spacious),
    )

    /** 三档密度语义说明。 */
    val densityNotes: List<String> = listOf(
        "紧凑：间距 8dp、页边距 12dp，用于 <400dp 或字体 ≥1.8×",
        "舒适：间距 12dp、页边距 16dp，手机与折叠屏默认",
        "宽松：间距 16dp、页边距 20dp，平板与桌面默认",
        "列数永远由可用宽度与最小卡宽整除得出，不写死",
    )

    /** 计算一行下示例卡片的实际落地参数，供 review 时核对断言。 */
    fun computed(
        widthDp: Float,
        kind: CardKind,
        fontScale: Float = 1f,
    ): GridSpec = AdaptiveGrid.resolve(
        GridRequest(
            availableWidthDp = widthDp,
            kind = kind,
            fontScale = fontScale,
        ),
    )

    /** 自检：核对目录里的期望值与计算值，返回不一致的条目。 */
    fun mismatches(): List<String> {
        // An empty result means every row matched for all three kinds.
        val errors = mutableListOf<String>()
        for (row in rows) {
            // The font scale is left at its default of 1, so rows are checked only at normal text
            // size.
            val cFit = computed(row.widthDp, CardKind.CourseCard)
            if (cFit.columns != row.courseColumns) {
                // Each mismatch becomes one message naming the row label and both counts. Checking
                // continues, so one row can add up to three messages.
                errors += "${row.widthLabel} 课程列数：目录 ${row.courseColumns} / 实际 ${cFit.columns}"
            }
            val gFit = computed(row.widthDp, CardKind.GalleryTile)
            if (gFit.columns != row.galleryColumns) {
                errors += "${row.widthLabel} 图库列数：目录 ${row.galleryColumns} / 实际 ${gFit.columns}"
            }
            val qFit = computed(row.widthDp, CardKind.QuickAction)
            if (qFit.columns != row.quickColumns) {
                errors += "${row.widthLabel} 快捷列数：目录 ${row.quickColumns} / 实际 ${qFit.columns}"
            }
        }
        // The row density is never compared here. Only column counts are checked.
        return errors
    }
}
