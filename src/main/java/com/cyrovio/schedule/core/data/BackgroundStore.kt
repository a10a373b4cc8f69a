/*
 * Stores a user-chosen background image with its display settings, and derives a small color
 * palette from that image. importImage decodes a content URI at reduced size, re-encodes it as a
 * JPEG into a private directory and records the path in preferences. resolveWallpaperPath trusts
 * that path only while the file exists; otherwise it scans the directory for the newest usable
 * wallpaper and writes the result back. Opacity, blur and radius are saved as strings and clamped
 * when written and again when read. The palette path decodes the stored image small, buckets
 * pixels by hue and keeps three colors plus a derived surface color as JSON.
 */
package com.cyrovio.schedule.core.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.cyrovio.schedule.core.storage.AppPreferences
import java.io.File
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * 自定义背景持久化层（功能 1 + 3 共享）。
 *
 * - 功能 1：自定义壁纸
 *   用户导入的图片会复制到 filesDir/background/，文件名固定前缀 `wallpaper_`；
 *   开关存 `campus_bg_enabled`，透明度存 `campus_bg_opacity`。
 *   这里**不持久化任何 URI**——图片一旦复制进应用私有目录，就完全归 app 自己管理，
 *   无论源图之后是在相册里被删、被替换还是被移动，都不影响壁纸渲染。
 *   `resolveWallpaperPath()` 通过"扫描 filesDir/background/wallpaper_* 取最新一张"
 *   来自愈性地定位壁纸：即使 `campus_bg_image` 键与真实文件暂时不同步（极端情况），
 *   也总能找到磁盘上现存的那一张。
 * - 功能 3：莫奈取色（仅有壁纸时有效）
 *   从壁纸图里抽 4 色（主/次/三级/底色）存 `monet_colors`（JSON），
 *   自动取色开关存 `monet_enabled`。关闭后颜色文件**保留**，重开无需重提。
 */
class BackgroundStore(
    private val context: Context,
    private val prefs: AppPreferences
) {

    companion object {
        private const val WALLPAPER_PREFIX = "wallpaper_"
        const val KEY_BG_ENABLED = "campus_bg_enabled"
        /**
         * Opacity, blur and radius all go through putString and come back through toFloatOrNull,
         * so an unparseable value falls back to its default instead of failing.
         */
        const val KEY_BG_OPACITY = "campus_bg_opacity"
        const val KEY_BG_BLUR = "campus_bg_blur"
        const val KEY_BG_RADIUS = "campus_bg_radius"
        /** 复制到 filesDir 的壁纸绝对路径。 */
        const val KEY_BG_IMAGE = "campus_bg_image"
        const val KEY_MONET_ENABLED = "monet_enabled"
        /**
         * Holds one JSON object with the six MonetColors fields, written by saveMonetColors and
         * parsed by monetColors.
         */
        const val KEY_MONET_COLORS = "monet_colors"
        // 导入时的目标最大边长。
        const val MAX_DIMENSION = 1440

        // 复制到 filesDir/background/ 的 JPEG 落盘质量。
        private const val JPEG_QUALITY = 88
    }

    // ---------- 功能 1：壁纸开关 + 透明度 ----------

    data class State(
        val enabled: Boolean,
        val imagePath: String?,
        val opacity: Float,
        val blur: Float,
        val radius: Float
    )

    fun state(): State {
        val path = resolveWallpaperPath()
        // 兼容 Boolean 与 String（"true"/"false"）两种存储；
        // 字段不存在时根据是否找到壁纸自动开启。
        val savedFlag = readEnabledFlag()
        /**
         * Outcomes by case: never saved with a file present gives on; saved true with no file
         * gives off without changing the stored flag; saved false always gives off.
         */
        val enabled = when {
            savedFlag == null -> path != null  // 从未保存过且能找到壁纸：默认开启
            savedFlag -> path != null         // 保存为开，但壁纸丢了：视为关闭
            else -> false                     // 保存为关：尊重
        }
        // 从未保存过且找到壁纸时，把默认开启写盘。
        if (savedFlag == null && path != null) {
            // Writing the default once makes later reads return a non-null flag, so a user's later
            // choice to turn it off is kept even while the file remains.
            prefs.putBoolean(KEY_BG_ENABLED, true)
        }
        /**
         * A stored "1.7" reads back as 1.0, and a missing or garbled value becomes 0.35.
         */
        val opacity = prefs.getString(KEY_BG_OPACITY)?.toFloatOrNull()?.coerceIn(0f, 1f) ?: 0.35f
        // 毛玻璃强度：0..20，0 = 不模糊
        val blur = prefs.getString(KEY_BG_BLUR)?.toFloatOrNull()?.coerceIn(0f, 20f) ?: 0f
        // 卡片圆角：0..28 dp
        val radius = prefs.getString(KEY_BG_RADIUS)?.toFloatOrNull()?.coerceIn(0f, 28f) ?: 0f
        return State(enabled = enabled, imagePath = path, opacity = opacity, blur = blur, radius = radius)
    }

    /**
     * 读取开关键的原始语义——null 表示"从未保存过"（用于触发首次默认开启）。
     * 同时兼容 Boolean 与 String 两种存储格式。
     */
    private fun readEnabledFlag(): Boolean? =
        readBooleanFlag(KEY_BG_ENABLED)

    /**
     * Reads the key as a string first; when getString throws ClassCastException, the value is
     * taken to be stored as another type and is read through getBoolean.
     */
    private fun readBooleanFlag(key: String): Boolean? {
        var readableAsString = true
        val asString: String? = try {
            prefs.getString(key)
        } catch (_: ClassCastException) {
            readableAsString = false
            null
        }
        return when {
            // Any stored text other than "true" in any letter case, for example "yes", counts as
            // false rather than unsaved.
            asString != null -> asString.equals("true", ignoreCase = true)
            // 能按 String 读但没有值：真没保存过。
            readableAsString -> null
            // 按 String 读失败：以 Boolean 存储，读不出来时按关处理。
            else -> runCatching { prefs.getBoolean(key, /* default */ false) }.getOrDefault(false)
        }
    }

    /**
     * 已保存的 [KEY_BG_IMAGE] 路径仍然存在就直接返回；
     * 若不存在则扫描 filesDir/background/ 找最新一张兜底。
     */
    private fun resolveWallpaperPath(): String? {
        // An empty saved string is treated like a missing one and leads to the directory scan.
        val saved = prefs.getString(KEY_BG_IMAGE)
        if (!saved.isNullOrEmpty() && File(saved).exists()) return saved
        // 自愈：扫描 wallpaper_* 取最新。
        val newest = imageDir().listFiles()
            ?.asSequence()
            ?.filter { it.isFile && it.name.startsWith(WALLPAPER_PREFIX) && !it.name.endsWith(".tmp") && it.length() > 0 }
            ?.maxByOrNull { it.lastModified() }
        // The scan skips ".tmp" files and zero-length files, so an import that stopped partway is
        // never chosen; if the listing is null or nothing matches, the result is null.
        val resolved = newest?.absolutePath
        // Writes only when the result differs from the saved key, so a steady state triggers no
        // preference writes.
        if (resolved != null && resolved != saved) {
            // 偏离当前键值就顺手纠偏——下次不必再扫盘。
            prefs.putString(KEY_BG_IMAGE, resolved)
        }
        return resolved
    }

    /**
     * A request to enable with no wallpaper on disk returns silently and leaves the stored flag as
     * it was; disabling always writes.
     */
    fun setEnabled(enabled: Boolean) {
        // 壁纸不存在时忽略开启请求，不写盘。
        if (enabled && resolveWallpaperPath() == null) return
        prefs.putBoolean(KEY_BG_ENABLED, enabled)
    }

    /**
     * Clamping here mirrors the clamp in state(), so both paths agree on the 0..1 range.
     */
    fun setOpacity(opacity: Float) {
        prefs.putString(KEY_BG_OPACITY, opacity.coerceIn(0f, 1f).toString())
    }

    fun setBlur(blur: Float) {
        prefs.putString(KEY_BG_BLUR, blur.coerceIn(0f, 20f).toString())
    }

    fun setRadius(radius: Float) {
        prefs.putString(KEY_BG_RADIUS, radius.coerceIn(0f, 28f).toString())
    }

    /** 自定义壁纸目录；首次访问时创建。 */
    private fun imageDir(): File = File(context.filesDir, "background").apply { mkdirs() }

    /**
     * 把用户从 SAF 拿到的 URI（content://...）解码并复制到 filesDir/background/，
     * 之后所有展示/取色都从这个固定路径走——这样用户无论怎么动原图都不会破坏壁纸。
     *
     * 实现要点：
     *  - 先用 inJustDecodeBounds 探测原始尺寸，再用 inSampleSize 按 2 的幂降采样，长边仍不小于 [MAX_DIMENSION]。
     *  - 把降采样后再用 Bitmap.createScaledBitmap 缩到目标尺寸并以 JPEG [JPEG_QUALITY] 写盘。
     *    这避免"分配 4K×4K 成品 bitmap 才缩小"的 OOM 陷阱。
     *  - 任何中间路径都包在 try/finally 中释放两个 bitmap，避免 OOM 前漏回收。
     *  - 成功时**直接删除同目录下所有其它文件**：保证磁盘上永远只有一张壁纸。
     *
     * sealed 结构能让调用方区分「失败原因」并弹出对应提示，避免静默吞掉异常。
     */
    fun importImage(uri: Uri): ImportOutcome {
        val target = File(imageDir(), "$WALLPAPER_PREFIX${System.currentTimeMillis()}.jpg")
        // The ".tmp" suffix keeps a half-written file out of resolveWallpaperPath's scan.
        val tmp = File(imageDir(), "${target.name}.tmp")
        var srcBitmap: Bitmap? = null
        var scaledBitmap: Bitmap? = null
        // Set only after the preference and cleanup steps succeed; the finally block deletes the
        // target file while this is still false.
        var committed = false
        try {
            // 1) 只读尺寸，不分配像素。
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // The stream is opened twice because the bounds-only decode consumes the first one.
            val boundsStream = context.contentResolver.openInputStream(uri)
                ?: return ImportOutcome.Failure("无法读取该图片（可能已被删除或没有访问权限）")
            boundsStream.use {
                BitmapFactory.decodeStream(it, null, bounds)
            }
            // A bounds-only decode allocates no pixels but still fills outWidth and outHeight;
            // values of zero or less mean the data could not be read as an image.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return ImportOutcome.Failure("图片格式不支持，无法解码")
            }
            // 2) 计算 2 的幂的 sampleSize：保证解出来后长边仍 ≥ 目标边长。
            val largest = maxOf(bounds.outWidth, bounds.outHeight)
            var sample = 1
            // For a 6000 px long edge: 6000/2 ≥ 1440 gives 2, 6000/4 = 1500 ≥ 1440 gives 4, 6000/8
            // = 750 stops, so sample is 4 and the decode is about 1500 px; the 2L makes the
            // product a Long.
            while (largest / (sample * 2L) >= MAX_DIMENSION) sample *= 2
            // 3) 真正解码。
            val decodeOpts = BitmapFactory.Options().apply { inSampleSize = sample }
            val decodeStream = context.contentResolver.openInputStream(uri)
                ?: return ImportOutcome.Failure("无法读取该图片（可能已被删除或没有访问权限）")
            val decoded = decodeStream.use {
                BitmapFactory.decodeStream(it, null, decodeOpts)
            } ?: return ImportOutcome.Failure("图片格式不支持，无法解码")
            srcBitmap = decoded
            // 4) 如果降采样后仍超过目标边长，按比例缩到目标边长。
            val srcW = srcBitmap.width
            val srcH = srcBitmap.height
            // Following the example above, 1440/1500 = 0.96 brings the long edge to exactly 1440;
            // an image already at 1440 or below keeps scale 1 and is never enlarged.
            val scale = min(1f, MAX_DIMENSION.toFloat() / maxOf(srcW, srcH))
            val outBitmap = if (scale < 1f) {
                val nw = (srcW * scale).roundToInt().coerceAtLeast(1)
                val nh = (srcH * scale).roundToInt().coerceAtLeast(1)
                Bitmap.createScaledBitmap(srcBitmap, nw, nh, true)
            } else srcBitmap
            // May be the same object as srcBitmap; the finally block checks identity so it is
            // never recycled twice.
            scaledBitmap = outBitmap
            // 5) 写到临时文件，再原子重命名——避免 OOM/IO 中断留下"半截文件还被当成壁纸用"。
            val ok = tmp.outputStream().use {
                outBitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it)
            }
            // compress returns false when encoding fails, which is reported separately from a
            // thrown exception.
            if (!ok) return ImportOutcome.Failure("保存壁纸失败")
            // When rename fails, the copy overwrites any existing target and the temporary file is
            // removed.
            if (!tmp.renameTo(target)) {
                // 跨文件移动失败就直接 copyTo，再删除临时文件。
                tmp.copyTo(target, overwrite = true)
                tmp.delete()
            }
            // 6) 写入键 + 启用 + 清理旧壁纸，一次完成。
            prefs.putString(KEY_BG_IMAGE, target.absolutePath)
            // Runs after the key is written, so the existence check inside setEnabled finds the
            // new file.
            setEnabled(true)
            // Removes every other file in the directory, older wallpapers included, leaving only
            // the new target.
            purgeOtherWallpapers(keep = target)
            committed = true
            return ImportOutcome.Success(target.absolutePath)
        } catch (e: OutOfMemoryError) {
            // Out-of-memory is caught before the general Throwable branch so it gets its own
            // message.
            return ImportOutcome.Failure("图片太大，内存不足，请换一张小一点的")
        } catch (e: Throwable) {
            return ImportOutcome.Failure("导入失败：${e.message ?: e.javaClass.simpleName}")
        } finally {
            // 任何路径上都释放 bitmap native 内存，且刻意不抛异常影响主流程。
            runCatching { if (scaledBitmap != null && scaledBitmap !== srcBitmap) scaledBitmap?.recycle() }
            // Recycling, temp-file deletion and the uncommitted-target delete are each wrapped in
            // runCatching, so cleanup never replaces the outcome already returned.
            runCatching { srcBitmap?.recycle() }
            // 临时文件泄漏也清掉。
            runCatching { if (tmp.exists()) tmp.delete() }
            // 未成功提交时一并清理目标（避免"失败的导入"也写下了 wallpaper_*）。
            if (!committed) runCatching { target.delete() }
        }
    }

    /** 删除壁纸目录下除 [keep] 之外的所有文件——保证只留最后一张壁纸。 */
    private fun purgeOtherWallpapers(keep: File) {
        // Deletes every entry in the directory, not just files with the wallpaper prefix.
        imageDir().listFiles()?.forEach { f ->
            if (f.absolutePath == keep.absolutePath) return@forEach
            runCatching { f.delete() }
        }
    }

    /**
     * 把壁纸再次解码为按目标宽度降采样的 Bitmap。
     * 失败返回 null，调用方需要自行处理兜底路径。
     */
    fun decodeWallpaper(path: String, targetWidth: Int): Bitmap? { return try {
        // Sampling here depends only on width and the requested targetWidth, unlike importImage,
        // which uses the longer edge.
        val opts = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeFile(path, opts)
        // Only the width is checked before the real decode.
        if (opts.outWidth <= 0) return null
        var sample = 1
        // With targetWidth 1080 and a 4320 px width: 2160 gives 2, 1080 gives 4, 540 stops, so the
        // decode is 1080 wide; a targetWidth of zero or less is treated as 1.
        while (opts.outWidth / (sample * 2) >= targetWidth.coerceAtLeast(1)) sample *= 2
        val real = BitmapFactory.Options().apply { inSampleSize = sample }
        // decodeFile can return null for unreadable data, and that null becomes the result.
        BitmapFactory.decodeFile(path, real)
    } catch (_: OutOfMemoryError) {
        null
    } catch (_: Exception) {
        null
    } }

    fun clearImage() {
        // 顺手清掉所有 wallpaper_* 落地文件，避免 filesDir 越积越多。
        imageDir().listFiles()?.forEach { runCatching { it.delete() } }
        prefs.remove(KEY_BG_IMAGE)
        // Saves an explicit false so a later wallpaper file does not trigger the first-run
        // auto-enable in state().
        setEnabled(false)
    }

    /**
     * 导入的结果：成功时带落盘路径，失败时带具体原因。
     */
    sealed interface ImportOutcome {
        data class Success(val path: String) : ImportOutcome
        data class Failure(val reason: String) : ImportOutcome
    }

    // ---------- 功能 3：莫奈取色 ----------

    data class MonetColors(
        val primary: String,
        val secondary: String,
        val tertiary: String,
        val surface: String,
        val onSurface: String,
        val extractedAt: Long
    )

    /**
     * A key that was never saved counts as off.
     */
    fun isMonetEnabled(): Boolean = readBooleanFlag(KEY_MONET_ENABLED) ?: false

    fun setMonetEnabled(enabled: Boolean) {
        prefs.putBoolean(KEY_MONET_ENABLED, enabled)
    }

    fun clearMonetColors() {
        prefs.remove(KEY_MONET_COLORS)
    }

    /**
     * optString gives an empty string for missing color fields; onSurface falls back to "#1B263B"
     * and extractedAt to 0, and JSON that cannot be parsed returns null.
     */
    fun monetColors(): MonetColors? {
        val raw = prefs.getString(KEY_MONET_COLORS) ?: return null
        return try {
            val o = JSONObject(raw)
            MonetColors(
                primary = o.optString("primary"),
                secondary = o.optString("secondary"),
                tertiary = o.optString("tertiary"),
                surface = o.optString("surface"),
                onSurface = o.optString("onSurface", "#1B263B"),
                extractedAt = o.optLong("extractedAt", 0)
            )
        } catch (e: Exception) {
            null
        }
    }

    fun saveMonetColors(c: MonetColors) {
        prefs.putString(
            KEY_MONET_COLORS,
            JSONObject()
                .put("primary", c.primary)
                .put("secondary", c.secondary)
                .put("tertiary", c.tertiary)
                .put("surface", c.surface)
                .put("onSurface", c.onSurface)
                .put("extractedAt", c.extractedAt)
                .toString()
        )
    }

    /**
     * 从给定路径抽 4 色并把结果写入存储，
     * 并当场返回结果——调用即自动保存，无需调用方再显式 saveMonetColors。
     *
     * 要点：
     *  - 抽样尺寸受 inSampleSize 控制，短边降到不小于 128 像素；
     *    若宽或高仍超过 192 像素，再用 createScaledBitmap 把宽高各缩到 1/4——
     *    既减少内存分配，又避免在 Kotlin 里反复调 Bitmap 的 getPixel() JNI 接口带来的开销（一次解码只调一次 getPixels 把所有像素拉回 IntArray）。
     *  - 缺壁纸（不存在 / 解码失败）会返回 null；调用方应自己处理降级展示。
     */
    fun extractAndSave(path: String): MonetColors? =
        extractMonet(path)?.also { saveMonetColors(it) }

    /**
     * 取决于当前已保存的壁纸重新刷新并写入莫奈颜色。
     * 若没有壁纸或取色失败，把旧颜色清空。
     *
     * 返回值：成功抽色并写入则为 [MonetColors]；否则为 null。
     */
    fun refreshMonetColors(): MonetColors? {
        // With no wallpaper found, the stored palette is removed so stale colors are not shown.
        val path = resolveWallpaperPath() ?: run {
            clearMonetColors()
            return null
        }
        val c = extractAndSave(path)
        // A failed extraction also removes the old palette instead of keeping colors from an
        // earlier image.
        if (c == null) clearMonetColors()
        return c
    }

    /**
     * 解码壁纸并抽取 4 色，但**不**写入存储，直接返回结果对象。
     *
     * 失败时返回 null，调用方应当降级为"取色失败"反馈（比如 Toast），不应崩溃。
     */
    fun extractMonet(path: String): MonetColors? {
        // Checks that the file exists before any decoding is attempted.
        if (!File(path).exists()) return null
        return try {
            val small = decodeScaled(path) ?: return null
            // The small bitmap is recycled whether extraction returns a palette, returns null or
            // throws.
            try {
                extractFromBitmap(small)
            } finally {
                small.recycle()
            }
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * For a 4000×3000 image the short edge 3000 halves to 1500, 750, 375 and 187, each at least
     * 128, then 93 stops, so sample is 16 and the decode is about 250×187.
     */
    private fun decodeScaled(path: String): Bitmap? {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, opts)
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return null
        // 短边降采样后仍不小于 128，再细调一次
        var sample = 1
        val shortEdge = min(opts.outWidth, opts.outHeight)
        while (shortEdge / (sample * 2) >= 128) sample *= 2
        val realOpts = BitmapFactory.Options().apply { inSampleSize = sample }
        val raw = BitmapFactory.decodeFile(path, realOpts) ?: return null
        // Small images are used as decoded; larger ones, like the 250×187 example, shrink to a
        // quarter per side, about 62×46.
        if (raw.width <= 192 && raw.height <= 192) return raw
        val nw = maxOf(1, raw.width / 4)
        val nh = maxOf(1, raw.height / 4)
        return Bitmap.createScaledBitmap(raw, nw, nh, /* filter */ true)
            .also { if (it !== raw) raw.recycle() }
    }

    /**
     * Returns null when the bitmap is empty or every pixel is filtered out; otherwise there is at
     * least one bucket.
     */
    private fun extractFromBitmap(bitmap: Bitmap): MonetColors? {
        val w = bitmap.width
        val h = bitmap.height
        if (w <= 0 || h <= 0) return null
        // 把像素一次性拉回来，之后全在 IntArray 上跑——避免每像素一次 JNI。
        val pixels = IntArray(w * h)
        // All pixels are copied into one array, so the loop below makes no per-pixel bitmap calls.
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)

        // HSL 按 hue 分桶（24 桶，每桶 15°）
        class HueSums(
            var count: Int = 0,
            var satSum: Double = 0.0,
            var rSum: Long = 0,
            var gSum: Long = 0,
            var bSum: Long = 0
        )
        // Keys are bucket numbers 0..23, and each bucket holds summed RGB and saturation for its
        // pixels.
        val hues = HashMap<Int, HueSums>()

        for (p in pixels) {
            val a = (p ushr 24) and 0xFF
            // Pixels below half opacity are skipped.
            if (a < 128) continue
            val r = (p shr 16) and 0xFF
            val g = (p shr 8) and 0xFF
            val b = p and 0xFF
            val (hue, sat, lit) = rgbToHsl(r, g, b)
            // Skips near-black, near-white and near-gray pixels so they cannot dominate the
            // palette.
            if (lit < 0.12 || lit > 0.92 || sat < 0.12) continue
            // Hue 352 gives 23.47, which rounds to 23; hue 355 rounds to 24 and the modulo turns
            // it into 0, so reds on both sides of 0° share bucket 0.
            val key = ((hue / 15.0).roundToInt() % 24).let { if (it < 0) it + 24 else it }
            val sums = hues.getOrPut(key) { HueSums() }
            sums.count++
            sums.satSum += sat
            sums.rSum += r
            sums.gSum += g
            sums.bSum += b
        }
        if (hues.isEmpty()) return null
        data class Bucket(val hue: Int, val count: Int, val avgSat: Double,
                          val r: Int, val g: Int, val b: Int, val hueDeg: Double)
        // Ranks buckets by count times mean saturation: 100 pixels at 0.5 score 50 and beat 60
        // pixels at 0.8, which score 48.
        val finals = hues.entries.map { (k, v) ->
            val cnt = v.count.coerceAtLeast(1)
            Bucket(
                hue = k,
                count = cnt,
                avgSat = v.satSum / cnt,
                r = (v.rSum / cnt).toInt(),
                g = (v.gSum / cnt).toInt(),
                b = (v.bSum / cnt).toInt(),
                hueDeg = k * 15.0
            )
        }.sortedByDescending { it.count * it.avgSat }

        // Primary is the top bucket; the primary itself is 0° from itself, so it can only become
        // secondary through the fallback to the second-ranked bucket, or itself if only one bucket
        // exists.
        val primary = finals[0]
        // 次色：与主色 hue 相距 30°..90° 的第一名
        val secondary = finals.firstOrNull { hueDistance(it.hueDeg, primary.hueDeg) in 30.0..90.0 }
            ?: finals.getOrNull(1) ?: primary
        // 三级色：hue 不同于次色、且与主色相距 120°..180° 的第一名。
        val tertiary = finals.firstOrNull {
            // Falls back to the third-ranked bucket, then to the secondary, so with only one
            // bucket all three colors are the same.
            it.hue != secondary.hue && hueDistance(it.hueDeg, primary.hueDeg) in 120.0..180.0
        } ?: finals.getOrNull(2) ?: secondary

        // surface 取主色 18% 与白 82% 混合，再用亮度判定 onSurface 用深/浅字。
        val mixR = (primary.r * 0.18 + 209.1).toInt()  // 209.1 = 255 * (1-0.18)
        // A primary of (40, 80, 160) mixes to (216, 223, 237), with luminance about 0.87, above
        // 0.55, so the dark text color is chosen.
        val mixG = (primary.g * 0.18 + 209.1).toInt()
        val mixB = (primary.b * 0.18 + 209.1).toInt()
        val lum = (mixR * 0.299 + mixG * 0.587 + mixB * 0.114) / 255.0
        val onSurface = if (lum > 0.55) "#1B263B" else "#FFFFFF"

        // extractedAt records the extraction time in epoch milliseconds.
        return MonetColors(
            primary = rgbToHex(primary.r, primary.g, primary.b),
            secondary = rgbToHex(secondary.r, secondary.g, secondary.b),
            tertiary = rgbToHex(tertiary.r, tertiary.g, tertiary.b),
            surface = rgbToHex(mixR, mixG, mixB),
            onSurface = onSurface,
            extractedAt = System.currentTimeMillis()
        )
    }

    /** [0,255] → (H [0,360), S [0,1], L [0,1]) */
    private fun rgbToHsl(rIn: Int, gIn: Int, bIn: Int): Triple<Double, Double, Double> {
        // Pure red (255, 0, 0) gives max 1, min 0, l 0.5, s 1 and h 0; orange (255, 128, 0) gives
        // h ≈ 0.084, about 30°.
        val r = rIn / 255.0
        val g = gIn / 255.0
        val b = bIn / 255.0
        val max = maxOf(r, g, b)
        val min = minOf(r, g, b)
        val l = (max + min) / 2.0
        val s: Double
        val h: Double
        // Equal channels mean a gray with saturation 0, which the 0.12 saturation filter always
        // drops.
        if (max == min) {
            h = 0.0; s = 0.0
        } else {
            val d = max - min
            s = if (l > 0.5) d / (2.0 - max - min) else d / (max + min)
            h = when (max) {
                // Adding 6 when g < b keeps the hue positive; magenta (255, 0, 255) gives (−1 +
                // 6)/6, which is 300°.
                r -> ((g - b) / d + if (g < b) 6 else 0) / 6.0
                g -> ((b - r) / d + 2) / 6.0
                else -> ((r - g) / d + 4) / 6.0
            }
        }
        return Triple(h * 360, s, l)
    }

    /** 两个角度之间在色环上的最短角距（0..180）。 */
    private fun hueDistance(a: Double, b: Double): Double {
        // For 350° and 10° the raw gap is 340, so the shorter way round, 20, is returned.
        val d = abs(a - b) % 360.0
        return if (d > 180.0) 360.0 - d else d
    }

    /**
     * Each channel is clamped and written as two lowercase hex digits, so (255, 8, 0) becomes
     * "#ff0800".
     */
    private fun rgbToHex(r: Int, g: Int, b: Int): String =
        "#" + listOf(r, g, b).joinToString("") { it.coerceIn(0, 255).toString(16).padStart(2, '0') }
}
