/*
 * Shows a full-screen scanner for sign-in QR codes and passes the decoded text to the caller
 * through onResult, guarded by a handled flag. The screen composable owns the camera-permission
 * flow, one XxtBarcodeEngine and that flag; while the permission is held it hosts CameraScanner,
 * which binds a CameraX preview and frame analysis to the lifecycle and feeds every frame to the
 * engine, and a gallery picker decodes a chosen image through the same engine. Zoom from the
 * button, pinch gestures and engine suggestions all lands in one state value, which effects push
 * to CameraControl once binding has produced it. parseXxtQr is independent of the UI and turns raw
 * QR text into an (activeId, enc) pair.
 */
package com.cyrovio.schedule.compose

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.net.URLDecoder

/**
 * 学习通扫码签到页：
 *  ① 相机铺满、对准签到二维码即识别；② 支持双指捏合放大画面 + 点一下对焦；
 *  ③ 可开手电筒补光；④ 也可点「相册」选一张码图识别。
 *
 * 二维码识别统一交给 [XxtBarcodeEngine]，覆盖相机实时帧与相册图片；
 * 识别到的二维码原文通过 onResult 回传（只回传一次）。
 */
@Composable
fun XxtScanScreen(
    /** 识别到二维码原文后回调 */
    onResult: (String) -> Unit,
    /** 返回上一页 */
    onClose: () -> Unit,
    title: String = "扫码签到",
    hint: String = "对准老师屏幕上的签到二维码「请扫码」",
) {
    val context = LocalContext.current
    // Checked once on first composition; after that only the permission launcher's result changes
    // it, and that swaps the fallback column for the live scanner.
    var hasCamera by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    // Separates an explicit denial from the not-yet-answered state; it only selects which fallback
    // message is shown.
    var permissionDenied by remember { mutableStateOf(false) }
    // Set by whichever path reports text first; the camera callback and the gallery lambda test it
    // before calling onResult, and new gallery picks are ignored once it is true.
    var handled by remember { mutableStateOf(false) }

    val engine = remember { XxtBarcodeEngine() }
    // The engine lives as long as this screen and is closed when the screen leaves composition.
    DisposableEffect(Unit) { onDispose { engine.close() } }

    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        hasCamera = granted
        // Tracks the latest result, so a grant after an earlier denial clears it again.
        permissionDenied = !granted
    }

    // 「相册」：手动选一张码图直接扫。
    val pickImage = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null && !handled) {
            // A throwing openInputStream is turned into null by runCatching, and decodeStream
            // returns null for data it can't decode, so an unreadable pick does nothing.
            val bitmap = runCatching {
                context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            }.getOrNull()
            if (bitmap != null) {
                // decodeBitmap can report text through the lambda or as its return value; both are
                // handled, and a null or blank return value is dropped.
                engine.decodeBitmap(bitmap) { text ->
                    if (!handled) {
                        handled = true
                        onResult(text)
                    }
                }
                    ?.takeIf { it.isNotBlank() }
                    ?.let {
                        handled = true
                        onResult(it)
                    }
            }
        }
    }

    // 进入页面自动申请相机权限（拉起系统授权弹窗；用户允许后回到此页即开始识别）。
    LaunchedEffect(Unit) {
        // Runs once on entry; when the permission is already held no system dialog appears.
        if (!hasCamera) permLauncher.launch(Manifest.permission.CAMERA)
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        // CameraScanner is composed only while the permission is held, so its binding effect
        // starts only after a grant.
        if (hasCamera) {
            CameraScanner(
                engine = engine,
                onBarcode = { text ->
                    if (!handled) {
                        handled = true
                        onResult(text)
                    }
                },
                modifier = Modifier.fillMaxSize(),
            )
            // 居中取景框（告诉用户「框住老师二维码」）
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(250.dp)
                    .border(2.dp, Color.White.copy(alpha = 0.85f), RoundedCornerShape(16.dp))
            )
        } else {
            // 无相机权限 / 申请中：给出文字兜底（用户仍可点「相册」扫图，或返回）
            Column(
                modifier = Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The headline changes after a denial; the column stays until hasCamera becomes
                // true.
                AhutText(
                    if (permissionDenied) "相机权限被拒绝，无法扫码签到" else "需要相机权限才能扫码签到",
                    color = Color.White,
                    fontSize = 14,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(6.dp))
                AhutText("也可以返回后在输入框里粘贴二维码内容", color = Color.White.copy(alpha = 0.75f), fontSize = 12)
                Spacer(Modifier.height(16.dp))
                // Launches the same request again; the result lambda above updates hasCamera and
                // permissionDenied.
                AhutButton("授予相机权限", onClick = { permLauncher.launch(Manifest.permission.CAMERA) })
            }
        }

        // 顶部：返回 + 标题 + 相册按钮
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Round back button; it only calls onClose, and the camera is unbound by
            // CameraScanner's dispose when the screen leaves composition.
            Box(
                modifier = Modifier.size(40.dp).clip(RoundedCornerShape(50)).clickable(onClick = onClose),
                contentAlignment = Alignment.Center,
            ) {
                AhutText("‹", color = Color.White, fontSize = 26, fontWeight = FontWeight.Bold)
            }
            // weight(1f) takes the remaining row width, pushing the gallery pill to the right
            // edge.
            AhutText(title, color = Color.White, fontSize = 17, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // 相册：手动选码图扫
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(Color.White.copy(alpha = 0.2f))
                    .clickable { pickImage.launch("image/*") }
                    .padding(horizontal = 14.dp, vertical = 7.dp),
            ) {
                AhutText("相册", color = Color.White, fontSize = 13, fontWeight = FontWeight.Bold)
            }
        }

        // 底部提示
        AhutText(
            hint,
            modifier = Modifier.align(Alignment.BottomCenter).padding(start = 24.dp, end = 24.dp, bottom = 40.dp),
            color = Color.White.copy(alpha = 0.9f),
            fontSize = 12,
        )
        // Both hints align to BottomCenter; the 40 dp versus 18 dp bottom padding stacks this one
        // below the caller's hint.
        AhutText(
            "画面里像素不够时双指捏合放大，或点一下要对焦的地方",
            modifier = Modifier.align(Alignment.BottomCenter).padding(start = 24.dp, end = 24.dp, bottom = 18.dp),
            color = Color.White.copy(alpha = 0.75f),
            fontSize = 12,
        )
    }
}

// ─────────────────────────────────────────────────────
// CameraX 预览 + 二维码识别
// ─────────────────────────────────────────────────────

@Composable
private fun CameraScanner(
    engine: XxtBarcodeEngine,
    onBarcode: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Created once and reused as the AndroidView content, the preview surface provider and the
    // source of metering points for tap-to-focus.
    val previewView = remember {
        PreviewView(context).apply { scaleType = PreviewView.ScaleType.FILL_CENTER }
    }
    // 分析器在相机绑定时创建，这里用 rememberUpdatedState 保持最新回调。
    val latestOnBarcode by rememberUpdatedState(onBarcode)
    var torchOn by remember { mutableStateOf(false) }
    // 当前缩放倍率。手动「放大」、双指捏合、识别引擎的放大建议都路由到这一个值。
    var zoomRatio by remember { mutableStateOf(1f) }
    // Null until binding succeeds; the torch and zoom effects and both gesture handlers do nothing
    // until it is set.
    var cameraControl by remember { mutableStateOf<CameraControl?>(null) }
    // An empty string means no error; a non-empty one is drawn centered over the preview.
    var bindError by remember { mutableStateOf("") }
    // 点屏幕对焦后的提示文字
    var scanHint by remember { mutableStateOf("") }

    // Keyed on the lifecycle owner, so a new owner disposes the old binding and binds again.
    DisposableEffect(lifecycleOwner) {
        val providerFuture = ProcessCameraProvider.getInstance(context)
        val mainExecutor = ContextCompat.getMainExecutor(context)
        // The provider future completes asynchronously; this flag stops the listener from binding
        // if the effect was disposed first.
        var disposed = false
        providerFuture.addListener({
            if (disposed) return@addListener
            // If the provider can't be obtained the listener returns without setting bindError,
            // leaving a black preview.
            val provider = runCatching { providerFuture.get() }.getOrNull() ?: return@addListener
            val preview = Preview.Builder().build().also {
                it.setSurfaceProvider(previewView.surfaceProvider)
            }
            // 识别走 ImageAnalysis，只保留最新帧（STRATEGY_KEEP_ONLY_LATEST），不会堆积。
            val resolutionSelector = ResolutionSelector.Builder()
                .setResolutionStrategy(ResolutionStrategy.HIGHEST_AVAILABLE_STRATEGY)
                .build()
            // Frames are requested at the highest available resolution, and with keep-only-latest
            // older frames are dropped while one is being analyzed.
            val analysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .setResolutionSelector(resolutionSelector)
                .build()
            // The analyzer runs on the main executor, so decoding and the state writes in the
            // callback happen on the main thread; null or blank results are ignored.
            analysis.setAnalyzer(mainExecutor) { imageProxy ->
                engine.decodeFrame(imageProxy)?.takeIf { it.isNotBlank() }?.let { latestOnBarcode(it) }
            }
            try {
                // Clears any use cases already bound to this provider before the preview and
                // analysis are bound together.
                provider.unbindAll()
                val selector = CameraSelector.DEFAULT_BACK_CAMERA
                // 预览 + 实时帧分析同时绑定：预览给用户看、分析入口交给识别引擎。
                val camera = provider.bindToLifecycle(lifecycleOwner, selector, preview, analysis)
                // Setting this state re-runs the torch and zoom effects, so a torch or zoom choice
                // made before binding is applied now.
                cameraControl = camera.cameraControl
            } catch (e: Exception) {
                // The message falls back to a fixed text when the exception has none.
                bindError = "相机启动失败：${e.message ?: "未知错误"}"
            }
        }, mainExecutor)

        onDispose {
            disposed = true
            // Failures while unbinding are swallowed by runCatching.
            runCatching { providerFuture.get().unbindAll() }
        }
    }

    // 手电筒开关或 cameraControl 变化时下发一次。
    LaunchedEffect(torchOn, cameraControl) {
        // Keyed on both values: it re-sends the torch state on each toggle and once more when the
        // control first appears.
        runCatching { cameraControl?.enableTorch(torchOn) }
    }

    // 缩放倍率变化 → 下发给 CameraX（限制在 1x~5x）。
    LaunchedEffect(zoomRatio, cameraControl) {
        runCatching {
            // Values outside the range are clamped, e.g. 7f is sent as 5f and 0.5f as 1f.
            cameraControl?.setZoomRatio(zoomRatio.coerceIn(1f, 5f))
        }
    }

    // 识别引擎建议放大时：只在建议值（限制在 1x~5x）大于当前倍率时放大，只加不降。
    DisposableEffect(engine) {
        // Only raises the zoom: with the current ratio at 2, a suggestion of 8 is clamped to 5 and
        // applied, while 1.5 leaves it at 2. Writing zoomRatio also re-runs the zoom effect above.
        engine.onZoomSuggestion = { suggested ->
            val cand = suggested.coerceIn(1f, 5f)
            if (cand > zoomRatio) {
                zoomRatio = cand
                cameraControl?.setZoomRatio(cand)
            }
            // 始终返回 true
            true
        }
        // Cleared on dispose so the engine stops calling into this composable's state.
        onDispose { engine.onZoomSuggestion = null }
    }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        AndroidView(
            factory = { previewView },
            // 双指捏合缩放，与 cameraControl.setZoomRatio 联动；点一下对焦到点击位置。
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    // gestureZoom is the scale change since the previous event and is multiplied
                    // onto the current ratio, e.g. 2 × 1.1 = 2.2, then clamped to 1..5.
                    // pointerInput(Unit) never restarts, but zoomRatio and cameraControl are read
                    // through their state objects, so the current values are used.
                    detectTransformGestures(panZoomLock = false) { _, _, gestureZoom, _ ->
                        val ctrl = cameraControl ?: return@detectTransformGestures
                        val nextZoom = (zoomRatio * gestureZoom).coerceIn(1f, 5f)
                        ctrl.setZoomRatio(nextZoom)
                        zoomRatio = nextZoom
                    }
                }
                .pointerInput(Unit) {
                    detectTapGestures { offset ->
                        val ctrl = cameraControl ?: return@detectTapGestures
                        // The factory maps the tap's view coordinates to camera coordinates; the
                        // AndroidView fills the same box as previewView, so the offset needs no
                        // translation.
                        val factory = previewView.meteringPointFactory
                        val point = factory.createPoint(offset.x, offset.y)
                        // The focus and metering region is cancelled again after 3 seconds.
                        val action = FocusMeteringAction.Builder(point)
                            .setAutoCancelDuration(3, java.util.concurrent.TimeUnit.SECONDS)
                            .build()
                        ctrl.startFocusAndMetering(action)
                        // Nothing in this composable clears the hint after it is set.
                        scanHint = "已对焦到指定位置"
                    }
                },
        )
        if (bindError.isNotEmpty()) {
            AhutText(
                bindError,
                modifier = Modifier.align(Alignment.Center).padding(24.dp),
                color = Color(0xFFFFB4B4),
                fontSize = 12,
            )
        }
        if (scanHint.isNotEmpty()) {
            AhutText(
                scanHint,
                modifier = Modifier.align(Alignment.TopCenter).padding(top = 72.dp),
                color = Color.White.copy(alpha = 0.85f),
                fontSize = 12,
            )
        }
        // 底部两个圆形按键：放大（识别不到二维码时主动放大画面）+ 手电筒（补光）。
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 96.dp),
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // 放大：每点一下 +1x，到 3x 后再点回到 1x。
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(Color.White.copy(alpha = if (zoomRatio > 1f) 0.9f else 0.25f))
                    .clickable {
                        // Steps through whole ratios 1→2→3→1. Non-integer ratios from pinching or
                        // suggestions step too: 2.2 becomes 3.2, and the next tap sees 3.2 ≥ 3 and
                        // resets to 1, as 5 would. Only the state changes here; the zoom effect
                        // sends it to the camera.
                        zoomRatio = if (zoomRatio >= 3f) 1f else (zoomRatio + 1f)
                    }
                    .padding(horizontal = 18.dp, vertical = 9.dp),
            ) {
                // toInt truncates, so a pinched ratio of 2.7 is labelled 2x.
                AhutText(
                    if (zoomRatio > 1f) "放大 ${zoomRatio.toInt()}x（点一下还原）" else "放大（远处扫不到时点这里）",
                    color = if (zoomRatio > 1f) Color.Black else Color.White,
                    fontSize = 12,
                    fontWeight = FontWeight.Bold,
                )
            }
            // 手电筒：光线不足时补光。
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(Color.White.copy(alpha = if (torchOn) 0.9f else 0.25f))
                    .clickable { torchOn = !torchOn }
                    .padding(horizontal = 18.dp, vertical = 9.dp),
            ) {
                AhutText(
                    if (torchOn) "关闭手电筒" else "打开手电筒",
                    color = if (torchOn) Color.Black else Color.White,
                    fontSize = 12,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

// ─────────────────────────────────────────────────────
// 二维码内容解析
// ─────────────────────────────────────────────────────

/** URL 解码（% 转码），失败时原样返回。 */
private fun decodeComponent(s: String): String =
    runCatching { URLDecoder.decode(s, "UTF-8") }.getOrDefault(s)

/**
 * 解析学习通签到二维码。
 *
 * 支持：
 *  - URL 查询串：`?p=question&state=signvalid&activeId=98765&classId=1`
 *  - 键值对：`activeId=98765` / `enc=DEADBEEF`
 *
 * 返回 (activeId, enc)；两者都取不到时返回 ("", 去首尾空白后的原文)。
 */
fun parseXxtQr(raw: String): Pair<String, String> {
    val trimmed = raw.trim()
    // Blank input yields two empty strings, unlike the raw-text fallback at the end, which returns
    // the trimmed text as the second value.
    if (trimmed.isEmpty()) return "" to ""
    var text = trimmed
    // 冒号前不含 '=' 时视为 scheme 等前缀，切到冒号之后
    val colon = text.indexOf(':')
    if (colon >= 0 && !text.substring(0, colon).contains('=')) {
        text = text.substring(colon + 1)
    }
    // 第一个 ? 之前含 '/' 时视为 URL 前缀，只保留查询串
    val firstQ = text.indexOf('?')
    // Continuing the example, "//h/p?activeId=5" becomes "activeId=5"; a bare "?aid=5" has no '/'
    // before the '?', keeps it, and the key cleanup below strips it.
    if (firstQ >= 0 && text.substring(0, firstQ).contains('/')) {
        text = text.substring(firstQ + 1)
    }

    var activeId = ""
    // Holds the value of a plain "id" key, used only when no activeId or aid key appears.
    var sign = ""
    var enc = ""
    // 拆 k=v：& / 换行都算分隔符
    text.split(Regex("[&\\n]")).forEach { kv ->
        val eq = kv.indexOf('=')
        // Skips pieces without '=' and pieces whose key would be empty because '=' comes first.
        if (eq <= 0) return@forEach
        val rawKey = decodeComponent(kv.substring(0, eq).trim())
        // The greedy pattern removes everything up to and including the last non-word character,
        // so "data.activeId" becomes "activeid" and "?aid" becomes "aid"; a key ending in such a
        // character becomes empty and matches nothing.
        val key = rawKey.replace(Regex("^.*[^\\w]"), "").lowercase()
        // URLDecoder turns '+' into a space; a malformed %-sequence throws, and decodeComponent
        // then keeps the raw text.
        val value = decodeComponent(kv.substring(eq + 1).trim())
        // Empty values are skipped so a later non-empty duplicate can still fill the field.
        if (value.isEmpty()) return@forEach
        // The first non-empty value for each field wins; "activeid" and "aid" fill the same slot.
        when (key) {
            "activeid", "aid" -> if (activeId.isEmpty()) activeId = value
            "id" -> if (sign.isEmpty()) sign = value
            "enc" -> if (enc.isEmpty()) enc = value
        }
    }
    // 没有 activeId 时退回用 id
    if (activeId.isEmpty()) activeId = sign
    // 拿不到任何可用字段（无 activeId 也无 enc）→ 返回去首尾空白后的原文
    if (activeId.isEmpty() && enc.isEmpty()) return "" to trimmed
    // Either half may still be empty, e.g. "enc=x" gives ("", "x") and "id=7" gives ("7", "").
    return activeId to enc
}
