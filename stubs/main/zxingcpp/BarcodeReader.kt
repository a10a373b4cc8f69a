/*
 * Stand-in for zxing-cpp's Android wrapper (io.github.zxing-cpp:android, class zxingcpp.BarcodeReader),
 * whose decoder is native code built for Android and cannot load on this JVM host. It keeps the
 * members XxtBarcodeEngine calls (Options, Format, Result.text, read(ImageProxy), read(Bitmap)) and
 * decodes with ZXing's Java port (com.google.zxing:core), so a QR image file or camera frame given to
 * the app's own scanner code is really decoded.
 */
package zxingcpp

import android.graphics.Bitmap
import android.graphics.Rect
import androidx.camera.core.ImageProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer

class BarcodeReader(var options: Options = Options()) {

    enum class Format { NONE, QR_CODE }

    data class Options(
        var formats: Set<Format> = setOf(),
        var tryHarder: Boolean = false,
        var tryRotate: Boolean = true,
        var tryInvert: Boolean = true,
        var tryDownscale: Boolean = true,
        var tryDenoise: Boolean = false,
        var maxNumberOfSymbols: Int = 255,
    )

    data class Result(val format: Format, val text: String?)

    /** Reads the luminance (Y) plane of a camera frame. */
    fun read(image: ImageProxy): List<Result> {
        val plane = image.planes[0]
        val buf = plane.buffer
        val bytes = ByteArray(buf.remaining()).also { buf.get(it) }
        return decode(PlanarYUVLuminanceSource(bytes, plane.rowStride, image.height, 0, 0, image.width, image.height, false))
    }

    fun read(bitmap: Bitmap, cropRect: Rect = Rect(0, 0, bitmap.width, bitmap.height), rotation: Int = 0): List<Result> {
        val w = cropRect.width()
        val h = cropRect.height()
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, cropRect.left, cropRect.top, w, h)
        return decode(RGBLuminanceSource(w, h, pixels))
    }

    private fun decode(source: LuminanceSource): List<Result> {
        val hints = mapOf(
            DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
            DecodeHintType.TRY_HARDER to options.tryHarder,
        )
        val sources = if (options.tryInvert) listOf(source, source.invert()) else listOf(source)
        for (s in sources) {
            val found = runCatching { MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(s)), hints) }.getOrNull()
            if (found != null) return listOf(Result(Format.QR_CODE, found.text))
        }
        return emptyList()
    }
}
