/*
 * Converts between hex strings and HSV and provides a colour-picker dialog with three picker
 * bodies. The dialog keeps hue, saturation and brightness as separate float states, plus a preview
 * colour and its hex text. updatePreview writes all five together so they stay consistent. Hue is
 * in degrees 0..360, saturation and brightness are in 0..1, and hex strings always carry six
 * digits with no alpha.
 */
package `fun`.obdano.hanako.timetable.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

/** 取色方式 */
enum class ColorPickerMode(val displayName: String) { GRID("网格"), SPECTRUM("光谱"), SLIDER("滑块") }

/** "#RRGGBB" → [色相 0..360, 饱和度 0..1, 亮度 0..1]；无法解析时为蓝色。 */
internal fun hsvFromHex(hex: String): FloatArray {
    // parseColor throws on text it cannot read; runCatching turns that into the fallback colour
    // instead of an exception.
    val argb = runCatching { android.graphics.Color.parseColor(hex) }.getOrDefault(0xFF2196F3.toInt())
    // Each channel is shifted down, masked to one byte and scaled to 0..1.
    val r = (argb shr 16 and 0xFF) / 255f
    val g = (argb shr 8 and 0xFF) / 255f
    val b = (argb and 0xFF) / 255f
    val max = maxOf(r, g, b)
    val d = max - minOf(r, g, b)
    val h = when {
        d == 0f -> 0f
        // The remainder can be negative. For #FF00FF, r=1, g=0 and b=1 give 60 * (-1 % 6) = -60,
        // which the final (h + 360) % 360 turns into 300.
        max == r -> 60 * (((g - b) / d) % 6)
        max == g -> 60 * ((b - r) / d + 2)
        else -> 60 * ((r - g) / d + 4)
    }
    // Saturation is the range divided by the maximum, guarded for black where max is 0; brightness
    // is the maximum itself. Pure red #FF0000 yields [0, 1, 1].
    return floatArrayOf((h + 360) % 360, if (max == 0f) 0f else d / max, max)
}

/**
 * Masks off alpha and pads to six upper-case hex digits, so Color.White becomes #FFFFFF.
 */
private fun hexOf(color: Color) = "#%06X".format(color.toArgb() and 0xFFFFFF)

/** 自定义颜色弹窗：网格、光谱、滑块三种取色方式，确定后回传 "#RRGGBB"。 */
internal object RichColorPickerDialog {
    // Stores h, s and v unclamped in the states but clamps them when building the colour. The hex
    // is derived from that colour, so it must be set after previewColor.
    fun updatePreview(
        hue: MutableFloatState, saturation: MutableFloatState, brightness: MutableFloatState,
        previewHex: MutableState<String>, previewColor: MutableState<Color>, h: Float, s: Float, v: Float
    ) {
        hue.floatValue = h
        saturation.floatValue = s
        brightness.floatValue = v
        previewColor.value = Color.hsv(h.coerceIn(0f, 360f), s.coerceIn(0f, 1f), v.coerceIn(0f, 1f))
        previewHex.value = hexOf(previewColor.value)
    }

    @Composable
    operator fun invoke(initialHex: String, onDismiss: () -> Unit, onColorSelected: (String) -> Unit) {
        // remember has no keys, so initialHex is read once when the dialog enters composition;
        // later changes to it are ignored while the dialog stays shown.
        val hsv = remember { hsvFromHex(initialHex) }
        val hue = remember { mutableFloatStateOf(hsv[0]) }
        val saturation = remember { mutableFloatStateOf(hsv[1]) }
        val brightness = remember { mutableFloatStateOf(hsv[2]) }
        // Built from the same parsed values, so the preview and the hex match the starting colour
        // before any interaction.
        val previewColor = remember { mutableStateOf(Color.hsv(hsv[0], hsv[1], hsv[2])) }
        val previewHex = remember { mutableStateOf(hexOf(previewColor.value)) }
        // Every opening starts in GRID mode.
        val mode = remember { mutableStateOf(ColorPickerMode.GRID) }
        Dialog(onDismissRequest = onDismiss) {
            Card(
                shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = Color(0xFF2C2C2E))
            ) { RichColorPickerDialogContent(onDismiss, mode, previewHex, hue, saturation, brightness, previewColor, onColorSelected)(this) }
        }
    }
}

/** 色板：8 种色相 × 5 档深浅，外加一行灰阶。 */
@Composable
internal fun GridColorPicker(currentHex: String, onColorSelected: (String) -> Unit) {
    // Five brightness rows of eight hues spaced 45° apart (0, 45 … 315) at saturation 0.75, then
    // one grey row from black (0/7) to white (7/7), for six rows of eight swatches.
    val rows = listOf(0.35f, 0.55f, 0.75f, 0.9f, 1f).map { v -> (0 until 8).map { Color.hsv(it * 45f, 0.75f, v) } } +
        listOf((0 until 8).map { Color.hsv(0f, 0f, it / 7f) })
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        rows.forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                row.forEach { c ->
                    val hex = hexOf(c)
                    // A swatch gets the white 2 dp ring when its hex equals currentHex, ignoring
                    // case. weight and aspectRatio make the eight circles share the row equally.
                    Box(Modifier.weight(1f).aspectRatio(1f).clip(CircleShape).background(c)
                        .border(if (hex.equals(currentHex, true)) 2.dp else 0.dp, Color.White, CircleShape)
                        .clickable { onColorSelected(hex) })
                }
            }
        }
    }
}

/** 光谱：饱和度（横）× 亮度（纵）平面，下方色相条。 */
@Composable
internal fun SpectrumColorPicker(
    currentHue: Float, currentSaturation: Float, currentBrightness: Float,
    onHueChanged: (Float) -> Unit, onSatBriChanged: (Float, Float) -> Unit,
    onHexCommitted: (String) -> Unit, currentHex: String
) {
    Column {
        // The white-to-hue gradient sets saturation along x, and the transparent-to-black overlay
        // sets brightness along y, matching how taps are mapped back.
        Box(
            Modifier.fillMaxWidth().height(200.dp).clip(RoundedCornerShape(8.dp))
                .background(Brush.horizontalGradient(listOf(Color.White, Color.hsv(currentHue, 1f, 1f))))
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black)))
                .pointerInput(Unit) {
                    // x / width gives saturation and 1 - y / height gives brightness, both
                    // clamped. A tap at 50 % across and 25 % down yields s = 0.5 and b = 0.75.
                    val pick = { x: Float, y: Float ->
                        onSatBriChanged((x / size.width).coerceIn(0f, 1f), 1f - (y / size.height).coerceIn(0f, 1f))
                    }
                    detectTapGestures { pick(it.x, it.y) }
                }
                .pointerInput(Unit) {
                    // Drags use the same mapping as taps, so dragging past an edge pins the value
                    // at 0 or 1.
                    detectDragGestures { change, _ ->
                        onSatBriChanged((change.position.x / size.width).coerceIn(0f, 1f), 1f - (change.position.y / size.height).coerceIn(0f, 1f))
                    }
                }
        )
        // This hue slider works directly in degrees.
        Slider(value = currentHue, onValueChange = onHueChanged, valueRange = 0f..360f)
        // Percentages are truncated by toInt, so 0.999 shows as 99 %.
        Text("S ${(currentSaturation * 100).toInt()}%  B ${(currentBrightness * 100).toInt()}%  $currentHex", color = Color.White, fontSize = 12.sp)
    }
}

/** 滑块：色相、亮度、不透明度三条滑块。 */
@Composable
internal fun SliderColorPicker(
    currentHue: Float, currentBrightness: Float, currentOpacity: Float,
    onHueChanged: (Float) -> Unit, onBrightnessChanged: (Float) -> Unit, onOpacityChanged: (Float) -> Unit,
    onHexCommitted: (String) -> Unit, currentHex: String
) {
    Column {
        // Hue is scaled into the slider's default 0..1 range and back again: hue 180 shows as 0.5,
        // and a move to 0.25 reports 90.
        listOf(
            Triple("色相", currentHue / 360f) { v: Float -> onHueChanged(v * 360f) },
            Triple("亮度", currentBrightness, onBrightnessChanged),
            Triple("不透明度", currentOpacity, onOpacityChanged),
        ).forEach { (label, value, onChange) ->
            Text(label, color = Color.White, fontSize = 12.sp)
            Slider(value = value, onValueChange = onChange)
        }
        Text(currentHex, color = Color.White, fontSize = 12.sp)
    }
}
