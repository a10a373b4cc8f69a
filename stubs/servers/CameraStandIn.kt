/*
 * Stand-in for the phone's camera and photo picker (a device; Robolectric has neither). The XXT scan
 * screen's 「相册」, the photo sign-in and the preset-picture upload ask for an image with
 * ACTION_GET_CONTENT; this answers that request with an image file, as the picker would: the file the
 * run gives (system property `standin.file`, else `standin.image`), or else a picture of the QR code that the XXT
 * stand-in's open QR sign-in shows on the teacher's screen (its activity id and enc, drawn with ZXing
 * into a PNG file). The app's own scanner code then decodes that file. ML Kit, which the scanner also
 * builds, is set up as its init provider does on a device. A document asked for with ACTION_GET_CONTENT
 * or ACTION_OPEN_DOCUMENT (an ICS or JSON file to import) is answered with the `standin.file` file too.
 */
package com.cyrovio.schedule.stubs

import android.app.Activity
import android.app.Instrumentation
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.test.runner.intent.IntentStubberRegistry
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

object CameraStandIn {
    fun install(context: Context, xxt: XxtBackendServer?) {
        MlKitContext.initializeIfNeeded(context)
        IntentStubberRegistry.reset()
        IntentStubberRegistry.load { intent ->
            if (intent.action != Intent.ACTION_GET_CONTENT && intent.action != Intent.ACTION_OPEN_DOCUMENT) return@load null
            val picked = System.getProperty("standin.file")?.takeIf { it.isNotBlank() }?.let { File(it).takeIf(File::isFile) }
            if (picked == null && intent.type?.startsWith("image/") != true) return@load null
            val file = picked ?: imageFile(xxt) ?: return@load Instrumentation.ActivityResult(Activity.RESULT_CANCELED, null)
            Instrumentation.ActivityResult(Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    fun uninstall() = IntentStubberRegistry.reset()

    private fun imageFile(xxt: XxtBackendServer?): File? {
        System.getProperty("standin.image")?.takeIf { it.isNotBlank() }?.let { return File(it).takeIf(File::isFile) }
        val server = xxt ?: return null
        val now = server.now()
        val open = synchronized(server) {
            server.activities.firstOrNull { it.optString("type") == "qr" && now in it.optLong("startTime")..it.optLong("endTime") }
        } ?: return null
        val text = "${server.baseUrl}/widget/sign/e?id=${open.optString("activeId")}&enc=${open.optString("enc")}"
        val size = 360
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        val image = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until size) for (y in 0 until size) image.setRGB(x, y, if (matrix[x, y]) 0x000000 else 0xFFFFFF)
        return File.createTempFile("xxt-qr-", ".png").apply { deleteOnExit(); ImageIO.write(image, "png", this) }
    }
}
