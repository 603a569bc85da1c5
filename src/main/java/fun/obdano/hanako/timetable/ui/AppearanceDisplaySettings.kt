/*
 * Shows four display switches, each writing its new value straight into a MutableState<Boolean>
 * that the caller owns.
 */
package `fun`.obdano.hanako.timetable.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * 外观设置
 *
 * 包含：显示上课地点、显示授课教师、显示课程时间、显示网格线
 */
@Suppress("ktlint:standard:function-naming")
private class AppearanceDisplaySettings(
  private val showLocation: MutableState<Boolean>,
  private val showTeacher: MutableState<Boolean>,
  private val showTime: MutableState<Boolean>,
  private val showGridLines: MutableState<Boolean>,
) {
  @Composable
  fun ColumnScope.Content() {
    // Unlike the calendar settings, none of these four passes a description argument.
    SettingsSwitchItem(
      title = "显示上课地点",
      checked = showLocation.value,
      onCheckedChange = { showLocation.value = it },
    )
    SettingsSwitchItem(
      title = "显示授课教师",
      checked = showTeacher.value,
      onCheckedChange = { showTeacher.value = it },
    )
    SettingsSwitchItem(
      title = "显示课程时间",
      checked = showTime.value,
      onCheckedChange = { showTime.value = it },
    )
    // Each lambda stores exactly the value it receives and the class keeps no copy, so the
    // caller's state stays the single source.
    SettingsSwitchItem(
      title = "显示网格线",
      checked = showGridLines.value,
      onCheckedChange = { showGridLines.value = it },
    )
  }
}
