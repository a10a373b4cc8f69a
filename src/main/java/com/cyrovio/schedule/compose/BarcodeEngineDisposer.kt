/*
 * Closes the barcode engine when the owning Compose DisposableEffect is disposed.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.DisposableEffectResult

/** 关闭 [engine] 释放扫码引擎资源。
 */
private class BarcodeEngineDisposer(
    private val engine: XxtBarcodeEngine,
) : DisposableEffectResult {
    override fun dispose() {
        engine.close()
    }
}
