/*
 * When the Compose effect is disposed, this blocks on the camera-provider future and unbinds every
 * use case from that provider. runCatching swallows any failure from the future or from the
 * unbind.
 */
package com.cyrovio.schedule.compose

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.google.common.util.concurrent.ListenableFuture

/** 释放 [providerFuture] 持有的相机生命周期绑定。
 */
private class CameraProviderDisposer(
    private val scope: DisposableEffectScope,
    private val providerFuture: ListenableFuture<ProcessCameraProvider>,
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { providerFuture.get().unbindAll() }
    }
}
