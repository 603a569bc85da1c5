/*
 * Renders the body of a color picker card from top to bottom: a header with a close icon, a tab
 * row built from the ColorPickerMode entries, the active picker in a fixed-height box, and a
 * preview row with a confirm button. The pickers never write the holders directly. Their callbacks
 * call RichColorPickerDialog.updatePreview with all five holders and the new hue, saturation and
 * brightness. The tabs, the picker and the preview all read the same holders, so a change made in
 * one mode shows in the others. The confirm button reports previewHex through onColorSelected, and
 * the close icon calls onDismiss.
 */
package `fun`.obdano.hanako.timetable.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Colorize
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Card content: called with the card's ColumnScope. The caller owns every state holder. This class only reads and writes them, so the
 * chosen color survives recomposition and switching between modes.
 */
internal class RichColorPickerDialogContent(
    private val onDismiss: () -> Unit,
    private val selectedMode: MutableState<ColorPickerMode>,
    private val previewHex: MutableState<String>,
    private val hue: MutableFloatState,
    private val saturation: MutableFloatState,
    private val brightness: MutableFloatState,
    private val previewColor: MutableState<Color>,
    private val onColorSelected: (String) -> Unit,
) {

    /**
     * The operator form lets the caller invoke an instance like a function inside its card. The
     * body reads selectedMode, previewHex, hue, saturation, brightness and previewColor during
     * composition, so a write to any of them recomposes this content.
     */
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Default.Colorize, "吸管", modifier = Modifier.size(24.dp), tint = Color.White.copy(alpha = 0.7f))
                Text("颜色", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                // Only the close icon is clickable in the header, and it calls onDismiss alone, so
                // no color is reported when the dialog is closed this way.
                Icon(Icons.Default.Close, "关闭", modifier = Modifier.size(24.dp).clickable { onDismiss() }, tint = Color.White.copy(alpha = 0.7f))
            }
            Spacer(modifier = Modifier.height(12.dp))

            // Mode tabs
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFF3A3A3C))
                    .padding(2.dp),
                horizontalArrangement = Arrangement.spacedBy(0.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Tabs follow the declaration order of ColorPickerMode.entries. Each tab gets
                // weight 1f, so they split the row equally; with three modes, each tab takes a
                // third of the width inside the 2 dp padding.
                for (mode in ColorPickerMode.entries) {
                    // isSelected drives the tab background, text alpha and font weight. A click
                    // only writes selectedMode, which the when block below reads, so the picker
                    // swaps on the next recomposition while the color holders keep their values.
                    val isSelected = mode == selectedMode.value
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(6.dp))
                            .background(if (isSelected) Color(0xFF5A5A5E) else Color.Transparent)
                            .clickable { selectedMode.value = mode }
                            .padding(vertical = 8.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            mode.displayName, color = if (isSelected) Color.White else Color.White.copy(alpha = 0.6f),
                            fontSize = 14.sp, fontWeight = if (isSelected) FontWeight.Medium else FontWeight.Normal
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.height(12.dp))

            // The fixed 280 dp height keeps the card the same size whatever the pickers draw, so
            // switching tabs does not resize the dialog.
            Box(modifier = Modifier.fillMaxWidth().height(280.dp), contentAlignment = Alignment.TopStart) {
                when (selectedMode.value) {
                    // The grid reports a hex string. hsvFromHex turns it into an array whose
                    // indices 0, 1 and 2 are passed as hue, saturation and brightness, so that
                    // index order must match updatePreview's parameter order.
                    ColorPickerMode.GRID -> GridColorPicker(previewHex.value) { hex ->
                        val hsv = hsvFromHex(hex)
                        RichColorPickerDialog.updatePreview(
                            hue, saturation, brightness, previewHex, previewColor,
                            hsv[0], hsv[1], hsv[2]
                        )
                    }
                    // When the hue changes, saturation and brightness are read from the holders at
                    // callback time and passed back unchanged. When saturation and brightness
                    // change, the current hue is passed through. Each update therefore changes
                    // only the values the picker moved.
                    ColorPickerMode.SPECTRUM -> SpectrumColorPicker(
                        currentHue = hue.floatValue,
                        currentSaturation = saturation.floatValue,
                        currentBrightness = brightness.floatValue,
                        onHueChanged = { h ->
                            RichColorPickerDialog.updatePreview(
                                hue, saturation, brightness, previewHex, previewColor,
                                h, saturation.floatValue, brightness.floatValue
                            )
                        },
                        onSatBriChanged = { s, b ->
                            RichColorPickerDialog.updatePreview(
                                hue, saturation, brightness, previewHex, previewColor,
                                hue.floatValue, s, b
                            )
                        },
                        onHexCommitted = { },
                        currentHex = previewHex.value
                    )
                    // The slider picker's parameters are wired by position. currentBrightness and
                    // onBrightnessChanged read and write the saturation holder, while
                    // currentOpacity and onOpacityChanged read and write the brightness holder.
                    // Each callback keeps the other two values from their holders.
                    ColorPickerMode.SLIDER -> SliderColorPicker(
                        currentHue = hue.floatValue,
                        currentBrightness = saturation.floatValue,
                        currentOpacity = brightness.floatValue,
                        onHueChanged = { h ->
                            RichColorPickerDialog.updatePreview(
                                hue, saturation, brightness, previewHex, previewColor,
                                h, saturation.floatValue, brightness.floatValue
                            )
                        },
                        onBrightnessChanged = { s ->
                            RichColorPickerDialog.updatePreview(
                                hue, saturation, brightness, previewHex, previewColor,
                                hue.floatValue, s, brightness.floatValue
                            )
                        },
                        onOpacityChanged = { v ->
                            RichColorPickerDialog.updatePreview(
                                hue, saturation, brightness, previewHex, previewColor,
                                hue.floatValue, saturation.floatValue, v
                            )
                        },
                        onHexCommitted = { },
                        currentHex = previewHex.value
                    )
                }
            }
            Spacer(modifier = Modifier.height(12.dp))

            // Preview and confirm
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The swatch shows previewColor, not a color parsed from the hex text, so it
                // reflects whatever updatePreview last stored there.
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(previewColor.value)
                        .border(2.dp, Color.White.copy(alpha = 0.3f), RoundedCornerShape(10.dp))
                )
                // Uppercasing affects only the label; onColorSelected still receives
                // previewHex.value with its stored casing.
                Text(
                    previewHex.value.uppercase(),
                    color = Color.White.copy(alpha = 0.8f), fontSize = 14.sp,
                    fontFamily = FontFamily.Monospace
                )
                // The confirm button is tinted with the preview color. It passes previewHex.value
                // as read at click time to onColorSelected and does not call onDismiss itself.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(previewColor.value)
                        .clickable { onColorSelected(previewHex.value) }
                        .padding(horizontal = 20.dp, vertical = 10.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text("确定", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                }
            }
        }
    }
}
