package com.cyrovio.schedule.core.domain.poster

/** 一次导出的全部数字：文件名、像素与物理尺寸、体积估计、水印与分享文案。 */
data class PosterExportPlan(
    val fileName: String,
    val fileNameStem: String,
    val format: PosterExportFormat,
    val effectiveScale: PosterExportScale,
    val widthPx: Int,
    val heightPx: Int,
    val designWidthPx: Int,
    val designHeightPx: Int,
    val dpi: Int,
    val sizeMmWidth: Float,
    val sizeMmHeight: Float,
    val estimatedBytes: Long,
    val quality: Int,
    val watermark: PosterWatermarkPlan,
    val warnings: List<String>,
    val fileNamePatternId: String,
    val caption: String,
    val subject: String,
) {
    val mimeType: String get() = format.mimeType
}
