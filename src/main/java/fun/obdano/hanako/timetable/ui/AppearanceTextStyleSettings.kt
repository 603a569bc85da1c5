/*
 * Shows a text-size slider and a bold switch, both writing directly into state the caller owns.
 */
package `fun`.obdano.hanako.timetable.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * 外观设置
 *
 * 包含：文字大小、文字加粗
 */
@Suppress("ktlint:standard:function-naming")
private class AppearanceTextStyleSettings(
  private val textSize: MutableState<Int>,
  private val textBold: MutableState<Boolean>,
) {
  @Composable
  fun ColumnScope.Content() {
    // The Int size is widened to Float for the slider and truncated back by toInt, so 12.7f would
    // store 12, within 8 to 24.
    SettingsSliderItem(
      title = "文字大小",
      value = textSize.value.toFloat(),
      onValueChange = { textSize.value = it.toInt() },
      valueRange = 8f..24f,
      steps = 15,
    )
    SettingsSwitchItem(
      title = "文字加粗",
      checked = textBold.value,
      onCheckedChange = { textBold.value = it },
    )
  }
}
