package com.cyrovio.schedule.compose.poster

import android.net.Uri
import com.cyrovio.schedule.core.domain.poster.PosterExportPlan
import java.io.File

/**
 * @property uri FileProvider 给的分享 URI；获取失败时为 null。
 * @property file 实际写入的缓存文件。
 */
data class PosterExportResult(
    val plan: PosterExportPlan,
    val file: File,
    val uri: Uri?,
    val bytes: Long,
)
