/*
 * On each tap on the camera preview, this turns the tap position into a metering point and asks
 * the current camera control to autofocus and auto-expose there. The outcome is written to a
 * shared hint state.
 */
package com.cyrovio.schedule.compose

import androidx.camera.core.CameraControl
import androidx.camera.core.FocusMeteringAction
import androidx.camera.view.PreviewView
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** 点按预览画面时在点按处对焦测光。 */
private class CameraTapFocusHandler(
    private val cameraControl: MutableState<CameraControl?>,
    private val previewView: PreviewView,
    private val focusHint: MutableState<String>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures { tap ->
            val control = cameraControl.value ?: return@detectTapGestures
            // The tap offset is in the preview view's coordinates, which the view's metering point
            // factory maps to a sensor point. A failure there drops the tap.
            val point = runCatching {
                previewView.meteringPointFactory.createPoint(tap.x, tap.y)
            }.getOrNull() ?: return@detectTapGestures
            val action = FocusMeteringAction.Builder(
                point,
                FocusMeteringAction.FLAG_AF or FocusMeteringAction.FLAG_AE,
            ).build()
            // The returned future is not awaited, so "已对焦" only means the request was issued
            // without throwing. A thrown error clears the hint to an empty string.
            runCatching { control.startFocusAndMetering(action) }
                .onSuccess { focusHint.value = "已对焦" }
                .onFailure { focusHint.value = "" }
        }
    }
}
