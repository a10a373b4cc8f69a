/*
 * Decodes QR codes from camera frames and bitmaps. It tries the zxing-cpp reader synchronously
 * first and falls back to ML Kit. On each return path of decodeFrame the ImageProxy is closed,
 * after ML Kit completes when ML Kit is used. ML Kit results for frames are not returned: only its
 * zoom suggestions reach onZoomSuggestion. Bitmap fallbacks arrive later through a callback.
 * close() releases the ML Kit client.
 */
package com.cyrovio.schedule.compose

import android.graphics.Bitmap
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.ZoomSuggestionOptions
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import zxingcpp.BarcodeReader

class XxtBarcodeEngine {
    private val zxing = BarcodeReader(
        BarcodeReader.Options(
            formats = setOf(BarcodeReader.Format.QR_CODE),
            tryHarder = true,
            tryRotate = true,
            tryInvert = true,
            tryDownscale = true,
            tryDenoise = true,
            maxNumberOfSymbols = 1,
        ),
    )

    private val mlKit = BarcodeScanning.getClient(
        BarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .setZoomSuggestionOptions(
                ZoomSuggestionOptions.Builder { zoomRatio ->
                    onZoomSuggestion?.invoke(zoomRatio) ?: true
                }.build(),
            )
            .build(),
    )

    var onZoomSuggestion: ((Float) -> Boolean)? = null

    @OptIn(ExperimentalGetImage::class)
    fun decodeFrame(image: ImageProxy): String? {
        val mediaImage = image.image
        val zxingValue = try {
            // The first result with non-null text is used; a blank text or any read error gives
            // null.
            zxing.read(image).firstNotNullOfOrNull { it.text }?.takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }
        if (zxingValue != null) {
            image.close()
            return zxingValue
        }
        if (mediaImage == null) {
            image.close()
            return null
        }

        try {
            // The frame stays open until ML Kit completes, so the caller must not close it again;
            // the method still returns null at once.
            mlKit.process(InputImage.fromMediaImage(mediaImage, image.imageInfo.rotationDegrees))
                .addOnCompleteListener { image.close() }
        } catch (_: Exception) {
            image.close()
        }
        return null
    }

    fun decodeBitmap(bitmap: Bitmap, onFallback: (String) -> Unit): String? {
        val zxingValue = try {
            zxing.read(bitmap).firstNotNullOfOrNull { it.text }?.takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }
        if (zxingValue != null) return zxingValue
        try {
            // Rotation 0 means the bitmap is analysed exactly as it stands.
            mlKit.process(InputImage.fromBitmap(bitmap, 0))
                .addOnSuccessListener { barcodes ->
                    val value = pickBarcodeText(barcodes)
                    // The value arrives through onFallback after decodeBitmap has already returned
                    // null.
                    if (!value.isNullOrBlank()) onFallback(value)
                }
        } catch (_: Exception) {
        }
        return null
    }

    fun close() {
        runCatching { mlKit.close() }
    }
}
