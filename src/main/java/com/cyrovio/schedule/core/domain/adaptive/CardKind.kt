package com.cyrovio.schedule.core.domain.adaptive

/** Centralized visual card templates.  Components read the rules here. */
enum class CardKind(
    val label: String,
    /** Width / height.  Values below 1 are portrait-like; above 1 are landscape-like. */
    val preferredAspect: Float,
    val minWidthDp: Float,
    val maxWidthDp: Float,
    val minHeightDp: Float,
    val maxHeightDp: Float,
    val defaultTitleLines: Int
) {
    /**
     * Example: a 296 dp CourseCard gives 296 / 1.45 ≈ 204 dp of height, inside its 96–240 range
     * before font scaling.
     */
    CourseCard("课程卡", 1.45f, 148f, 340f, 96f, 240f, 2),
    SummaryTile("摘要卡", 1.8f, 140f, 320f, 80f, 200f, 2),
    QuickAction("快捷操作", 1f, 96f, 188f, 96f, 188f, 1),
    GalleryTile("图库卡", 0.86f, 120f, 300f, 140f, 360f, 2),
    StatTile("统计卡", 1.6f, 110f, 260f, 68f, 160f, 1);

    val isPortrait: Boolean get() = preferredAspect < 1f
    val supportsSpan: Boolean get() = this == GalleryTile || this == CourseCard
}
