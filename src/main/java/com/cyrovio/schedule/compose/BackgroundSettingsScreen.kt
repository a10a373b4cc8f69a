/*
 * Builds the settings screen for the app background, where the user picks or removes a wallpaper,
 * turns it on, tunes opacity, blur and corner radius, and pulls theme colors from it. Saved values
 * live in BackgroundStore, and the screen reads a snapshot through bgStore.state(). It reads that
 * snapshot again whenever the local refresh counter or model.bgRevision changes. Slider drags
 * update model.backgroundState live and write to the store only when the drag ends. Wallpaper
 * import and color extraction run in coroutines that report back through setter lambdas.
 */
package com.cyrovio.schedule.compose

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.core.data.BackgroundStore
import com.kyant.backdrop.Backdrop
import kotlinx.coroutines.launch

@Composable
fun BackgroundSettingsScreen(model: AppViewModel) {
    val bgStore = model.core.backgroundStore
    // This counter exists only to serve as a remember key. Bumping it makes the snapshot below,
    // and the Monet flag, be read from the store again after a handler writes to it.
    var refresh by remember { mutableStateOf(0) }
    val bg = remember(refresh, model.bgRevision) { bgStore.state() }
    var message by remember { mutableStateOf("") }
    var isError by remember { mutableStateOf(false) }
    var importingWallpaper by remember { mutableStateOf(false) }
    // Keyed on refresh, so a new value is read from the store when refresh is bumped. The chip
    // also sets it directly so it flips at once on tap.
    var monetEnabled by remember(refresh) { mutableStateOf(bgStore.isMonetEnabled()) }
    val scope = rememberCoroutineScope()

    val imageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null || importingWallpaper) return@rememberLauncherForActivityResult
        // The flag is set before the coroutine starts, which disables the pick button (enabled =
        // !importingWallpaper) at once and shows the progress text.
        importingWallpaper = true
        message = ""
        isError = false
        scope.launch {
            // The lambdas let importWallpaper set this composable's state from the coroutine. The
            // last one bumps refresh so the new image path is read from the store.
            importWallpaper(model, bgStore, uri, { importingWallpaper = it }, { message = it }, { isError = it }, { refresh += 1 })
        }
    }

    GlassScreen { backdrop ->
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp),
        ) {
            AhutSectionTitle("壁纸")
            AhutCard(backdrop) {
                val hasImage = bg.imagePath != null
                AhutText(if (hasImage) "已选择壁纸" else "未选择壁纸（使用默认背景）", PalTextPrimary, 13, FontWeight.Bold)
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    AhutButton(if (hasImage) "更换壁纸" else "选择壁纸", { imageLauncher.launch("image/*") }, Modifier.weight(1f), variant = AhutButtonVariant.Secondary, enabled = !importingWallpaper, true)
                    AhutButton("移除壁纸", {
                        // Removing the image also turns off the background and Monet and resets
                        // the theme colors, so no setting is left pointing at a missing image.
                        bgStore.clearImage()
                        bgStore.setEnabled(false)
                        bgStore.setMonetEnabled(false)
                        model.resetMonetColors()
                        model.bumpBackground()
                        refresh += 1
                        isError = false
                        message = "已移除壁纸，主题主色已回默认"
                    }, Modifier.weight(1f), variant = AhutButtonVariant.Secondary, enabled = hasImage, true)
                }
                if (importingWallpaper) { Spacer(Modifier.height(8.dp)); AhutText("正在导入壁纸，请稍候…", PalTextHelper, 12) }
                Spacer(Modifier.height(4.dp))
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        AhutText("开启自定义背景", PalTextPrimary, 16, FontWeight.Bold)
                        Spacer(Modifier.height(2.dp))
                        AhutText(if (hasImage) "使用所选壁纸作为应用背景" else "请先选择一张壁纸", PalTextHelper, 13)
                    }
                    Spacer(Modifier.width(12.dp))
                    AhutToggle(
                        checked = bg.enabled && hasImage,
                        onCheckedChange = { v -> if (hasImage) { bgStore.setEnabled(v); model.bumpBackground(); refresh += 1 } },
                        modifier = Modifier.alpha(if (hasImage) 1f else 0.45f),
                    )
                }
            }

            AhutSectionTitle("显示效果")
            BackgroundSliderCard(backdrop, bgStore, bg, model)

            AhutSectionTitle("莫奈取色")
            AhutCard(backdrop) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    AhutText("从壁纸提取主色应用到主题", PalTextPrimary, 13, modifier = Modifier.weight(1f))
                    // Turning Monet on saves the flag and then extracts colors in a coroutine.
                    // Turning it off calls model.refreshMonet() and bumps refresh, with no
                    // extraction.
                    ActionChip(
                        text = if (monetEnabled) "已开启" else "已关闭",
                        selected = monetEnabled,
                        onClick = {
                            val next = !monetEnabled
                            monetEnabled = next
                            bgStore.setMonetEnabled(next)
                            if (next) scope.launch { refreshMonetColors(model, bgStore, { message = it }, { isError = it }, { refresh += 1 }) }
                            else {
                                model.refreshMonet()
                                refresh += 1
                            }
                        },
                    )
                }
                // This is read straight from the store on every recomposition, not remembered. The
                // preview follows whatever colors the store holds when the card is drawn again.
                val monet = bgStore.monetColors()
                if (monet != null) {
                    Spacer(Modifier.height(8.dp))
                    AhutText("取色预览", PalTextHelper, 11, FontWeight.Bold)
                    Spacer(Modifier.height(6.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
                        listOf("主色" to monet.primary, "辅色" to monet.secondary, "三色" to monet.tertiary).forEach { (label, hex) ->
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                // An unparseable hex string gives the fallback color from
                                // parseHexColor, not an exception during drawing.
                                Box(Modifier.size(34.dp).clip(RoundedCornerShape(9.dp)).background(parseHexColor(hex)))
                                Spacer(Modifier.height(4.dp))
                                AhutText(label, PalTextHelper, 11)
                            }
                        }
                    }
                }
            }

            // The status card appears only after an action has set a message. Red or green depends
            // on isError.
            if (message.isNotEmpty()) {
                AhutCard(backdrop) {
                    AhutText(message, if (isError) PalDanger else PalGreen, 12, FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * Each row changes model.backgroundState during the drag so the background reacts live. It writes
 * to BackgroundStore and calls bumpBackground only once, when the drag ends. The ranges are:
 * opacity 0 to 1, blur 0 to 20, radius 0 to 28.
 */
@Composable
private fun BackgroundSliderCard(backdrop: Backdrop, bgStore: BackgroundStore, bg: BackgroundStore.State, model: AppViewModel) {
    AhutCard(backdrop) {
        Column(modifier = Modifier.fillMaxWidth()) {
            BackgroundSliderRow("透明度", bg.opacity, 0f, 1f, {
                model.backgroundState.value = model.backgroundState.value.copy(opacity = it)
            }) {
                bgStore.setOpacity(it); model.bumpBackground()
            }
            BackgroundSliderRow("模糊", bg.blur, 0f, 20f, {
                model.backgroundState.value = model.backgroundState.value.copy(blur = it)
            }) {
                bgStore.setBlur(it); model.bumpBackground()
            }
            BackgroundSliderRow("圆角", bg.radius, 0f, 28f, {
                model.backgroundState.value = model.backgroundState.value.copy(radius = it)
            }) {
                bgStore.setRadius(it); model.bumpBackground()
            }
        }
    }
}

/**
 * The row keeps its own drag value so the slider follows the finger while value from the caller
 * stays stale until commit.
 */
@Composable
private fun BackgroundSliderRow(
    label: String,
    value: Float,
    min: Float,
    max: Float,
    onChange: (Float) -> Unit,
    onCommit: (Float) -> Unit,
) {
    // NaN while no drag is in progress
    var dragging by remember { mutableFloatStateOf(Float.NaN) }
    // For example, with value 0.3 and a drag at 0.7, the slider and label show 0.7. Once the drag
    // ends, dragging is NaN again and they show value.
    val display = if (dragging.isNaN()) value else dragging
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        AhutText(label, PalTextHelper, 12, modifier = Modifier.width(60.dp))
        AhutSlider(
            value = display,
            onValueChange = { dragging = it; onChange(it) },
            valueRange = min..max,
            modifier = Modifier.weight(1f),
            onValueChangeFinished = {
                val v = if (dragging.isNaN()) display else dragging
                dragging = Float.NaN
                onChange(v)
                onCommit(v)
            },
        )
        // Values are rounded to whole numbers, except a 0..1 range, which shows two decimals: for
        // example, 0.45 shows "0.45".
        AhutText(String.format(if (max <= 1f) "%.2f" else "%.0f", display), PalTextPrimary, 12, modifier = Modifier.width(36.dp))
    }
}

/**
 * parseColor throws on strings it cannot read; runCatching turns that into PalTextHelper, so a bad
 * stored color shows as a neutral swatch.
 */
private fun parseHexColor(hex: String): Color = runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrElse { PalTextHelper }
