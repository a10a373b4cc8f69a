/*
 * Prefers the first QR code's non-blank raw value, otherwise the first barcode's raw value.
 */
package com.cyrovio.schedule.compose

import com.google.mlkit.vision.barcode.common.Barcode

internal fun pickBarcodeText(barcodes: List<Barcode>): String? = barcodes.firstOrNull { it.format == Barcode.FORMAT_QR_CODE }?.rawValue
    ?.takeIf { it.isNotBlank() }
    ?: barcodes.firstOrNull()?.rawValue
