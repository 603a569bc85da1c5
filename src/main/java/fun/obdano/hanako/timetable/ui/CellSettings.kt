/*
 * Adds three sliders that write cell opacity, corner radius and cell height into caller-owned
 * state.
 */
package `fun`.obdano.hanako.timetable.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ColumnScope.CellSettings(
    cellOpacity: MutableState<Float>,
    cornerRadius: MutableState<Int>,
    cellHeight: MutableState<Int>
) {
    SettingsSliderItem("格子不透明度", cellOpacity.value, { cellOpacity.value = it }, 0.5f..1f)
    // The Int states round-trip through Float, and toInt truncates any fraction the slider
    // reports.
    SettingsSliderItem("圆角半径", cornerRadius.value.toFloat(), { cornerRadius.value = it.toInt() }, 0f..30f, 29)
    SettingsSliderItem("格子高度", cellHeight.value.toFloat(), { cellHeight.value = it.toInt() }, 40f..150f, 109)
}
