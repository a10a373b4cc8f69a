/*
 * Turns a poster document into a shareable image file. `export` asks `PosterExport.plan` for
 * target size and file name, and prunes stale cache files. It then draws through `render`, which
 * fills the background, scales and calls `PosterRasterizer`. The bitmap is compressed as PNG or
 * JPEG, freed, and a FileProvider URI is requested. `share` must come after `export`, since it
 * needs that URI and returns false when it is null.
 */
package com.cyrovio.schedule.compose.poster

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.core.content.FileProvider
import com.cyrovio.schedule.core.domain.poster.PosterDocument
import com.cyrovio.schedule.core.domain.poster.PosterExport
import com.cyrovio.schedule.core.domain.poster.PosterExportFormat
import com.cyrovio.schedule.core.domain.poster.PosterExportOptions
import com.cyrovio.schedule.core.domain.poster.PosterExportPlan
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/** 海报 Bitmap 导出。
 *
 *    用普通 [Bitmap] 自建 [Canvas] 渲染并编码，
 *    通过 [androidx.core.content.FileProvider] 暴露给分享意图。
 *    文件先写到 `cacheDir/shared_schedules/`。
 */
object PosterBitmapExporter {

    private const val CACHE_DIR = "shared_schedules"

    /** 渲染 PosterDocument 到目标尺寸的 Bitmap。 */
    fun render(document: PosterDocument, plan: PosterExportPlan): Bitmap {
        val bitmap = Bitmap.createBitmap(plan.widthPx, plan.heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // 先整屏填充 background。
        canvas.drawColor(document.render.background)
        // 缩放 PosterRenderResult 的「原始尺寸」(document.render.widthPx/heightPx)
        // 到 plan 的目标尺寸。
        val scaleX = plan.widthPx.toFloat() / document.render.widthPx
        // Each axis scales on its own: a 1080-wide render exported at 2160 px gives scaleX 2.0. If
        // the two ratios differ, the poster is stretched.
        val scaleY = plan.heightPx.toFloat() / document.render.heightPx
        // Saving and restoring confines the scale to the rasterizer's drawing.
        canvas.save()
        canvas.scale(scaleX, scaleY)
        PosterRasterizer.draw(canvas, document.render)
        canvas.restore()
        return bitmap
    }

    /** 把 [document] 渲染为 [PosterExportResult]（已写入盘，可分享）。 */
    @Throws(IOException::class)
    fun export(
        context: Context,
        document: PosterDocument,
        options: PosterExportOptions,
    ): PosterExportResult {
        val plan = PosterExport.plan(
            document.spec,
            document.input,
            document.template,
            options,
            document.copy,
            document.theme,
        )
        val cacheRoot = File(context.cacheDir, CACHE_DIR).also { it.mkdirs() }
        // Each export first deletes cache files older than a day, so the folder cannot grow
        // without bound.
        cleanup(cacheRoot)
        // An existing file with the same planned name is overwritten.
        val file = File(cacheRoot, plan.fileName)
        val bitmap = render(document, plan)
        try {
            FileOutputStream(file).use { out ->
                val format = if (options.format == PosterExportFormat.PNG) {
                    Bitmap.CompressFormat.PNG
                } else {
                    Bitmap.CompressFormat.JPEG
                }
                // Quality is clamped to 60..100, so 40 becomes 60 and 120 becomes 100. Android
                // ignores the value for PNG.
                val jpegQuality = options.jpegQuality.coerceIn(60, 100)
                bitmap.compress(format, jpegQuality, out)
                out.flush()
            }
        } finally {
            // The bitmap is recycled in `finally`, so its pixels are freed even when writing
            // throws; it must not be used afterwards.
            bitmap.recycle()
        }
        // The authority is the package name plus `.fileprovider` and has to match the provider
        // declared in the manifest. Any failure becomes a null URI instead of an exception.
        val uri = runCatching {
            FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file,
            )
        }.getOrNull()
        // The size is read after `use` has closed the stream, so it reflects the complete file.
        return PosterExportResult(plan = plan, file = file, uri = uri, bytes = file.length())
    }

    /** 把 [result] 通过 ACTION_SEND 分享出去。返回是否成功 dispatch。 */
    fun share(
        context: Context,
        result: PosterExportResult,
        plan: PosterExportPlan = result.plan,
    ): Boolean {
        val uri = result.uri ?: return false
        return runCatching {
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = plan.mimeType
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, PosterExport.shareSubject(plan))
                putExtra(Intent.EXTRA_TEXT, PosterExport.shareText(plan))
                // The read grant lets the receiving app open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val chooser = Intent.createChooser(intent, "分享课表海报")
            // NEW_TASK lets the chooser start even when `context` is not an Activity.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // If `startActivity` throws, for example because no app can handle the intent,
            // `runCatching` turns it into false.
            context.startActivity(chooser)
        }.isSuccess
    }

    /** 删除超过 24 小时的缓存海报。 */
    private fun cleanup(dir: File) {
        // The window is 24 × 60 × 60 × 1000 = 86,400,000 ms before now.
        val threshold = System.currentTimeMillis() - 24 * 60 * 60 * 1000L
        // Listing or deletion failures are ignored, and the result of `delete` is not checked.
        runCatching {
            dir.listFiles()?.forEach { file ->
                if (file.isFile && file.lastModified() < threshold) {
                    file.delete()
                }
            }
        }
    }
}
