/*
 * Defines a fixed catalogue of nine presets covering phones, foldables, tablets and a desktop
 * window. The all list drives both lookups: byId returns the first matching id or falls back to
 * phoneCompact, and nearest picks the preset with the smallest summed width and height gap, then
 * keeps it only if each gap is within the tolerance. Because the list is never empty, nearest
 * returns null only on a tolerance miss.
 */
package com.cyrovio.schedule.core.domain.adaptive

/**
 * 预设库。
 */
object DevicePresets {
    val phoneCompact = DevicePreset(
        id = "phone-compact",
        label = "小屏手机",
        widthDp = 360f, heightDp = 740f,
        family = DeviceFamily.Phone,
    )
    val phoneLarge = DevicePreset(
        id = "phone-large",
        label = "大屏手机",
        widthDp = 412f, heightDp = 915f,
        family = DeviceFamily.Phone,
    )
    val phoneLandscape = DevicePreset(
        id = "phone-landscape",
        label = "手机横屏",
        widthDp = 892f, heightDp = 412f,
        family = DeviceFamily.Phone,
    )
    val foldCover = DevicePreset(
        id = "fold-cover",
        label = "折叠 · 封面屏",
        widthDp = 344f, heightDp = 882f,
        family = DeviceFamily.Foldable,
        fold = FoldableState.folded(),
    )
    val foldBook = DevicePreset(
        id = "fold-book",
        label = "折叠 · 书本态",
        widthDp = 673f, heightDp = 841f,
        family = DeviceFamily.Foldable,
        fold = FoldableState.book(windowWidthDp = 673f, windowHeightDp = 841f, thicknessDp = 22f),
    )
    /**
     * Same dimensions as foldBook with width and height exchanged, and the fold state is built
     * from those swapped values.
     */
    val foldTabletop = DevicePreset(
        id = "fold-tabletop",
        label = "折叠 · 桌面态",
        widthDp = 841f, heightDp = 673f,
        family = DeviceFamily.Foldable,
        fold = FoldableState.tabletop(windowWidthDp = 841f, windowHeightDp = 673f, thicknessDp = 22f),
    )
    val tabletPortrait = DevicePreset(
        id = "tablet-portrait",
        label = "平板竖屏",
        widthDp = 800f, heightDp = 1280f,
        family = DeviceFamily.Tablet,
    )
    val tabletLandscape = DevicePreset(
        id = "tablet-landscape",
        label = "平板横屏",
        widthDp = 1280f, heightDp = 800f,
        family = DeviceFamily.Tablet,
    )
    val desktop = DevicePreset(
        id = "desktop",
        label = "桌面窗口",
        widthDp = 1440f, heightDp = 900f,
        family = DeviceFamily.Desktop,
    )

    /**
     * Order matters: minByOrNull in nearest keeps the first of equal distances, and byId returns
     * the first match. For example, nearest(400f, 900f) finds phoneLarge with gaps 12 and 15, a
     * sum of 27; both gaps are within 20, so it is returned.
     */
    val all: List<DevicePreset> = listOf(
        phoneCompact,
        phoneLarge,
        phoneLandscape,
        foldCover,
        foldBook,
        foldTabletop,
        tabletPortrait,
        tabletLandscape,
        desktop,
    )

    /** 按 id 查找预设，找不到时回退到 [phoneCompact]。 */
    fun byId(id: String): DevicePreset = all.firstOrNull { it.id == id } ?: phoneCompact

    /** 与给定尺寸最接近的预设（按宽高差绝对值之和），两边都在容差内才返回。 */
    fun nearest(widthDp: Float, heightDp: Float, toleranceDp: Float = 20f): DevicePreset? =
        all.minByOrNull { p ->
            kotlin.math.abs(p.widthDp - widthDp) + kotlin.math.abs(p.heightDp - heightDp)
        }?.takeIf { p ->
            kotlin.math.abs(p.widthDp - widthDp) <= toleranceDp &&
                kotlin.math.abs(p.heightDp - heightDp) <= toleranceDp
        }
}
