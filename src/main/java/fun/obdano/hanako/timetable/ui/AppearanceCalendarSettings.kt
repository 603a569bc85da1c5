/*
 * Shows four calendar switches, each bound both ways to a MutableState<Boolean> from the caller,
 * so toggling writes straight into state the caller owns and can read elsewhere.
 */
package `fun`.obdano.hanako.timetable.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * 外观设置
 *
 * 包含：只显示本周课程、高亮当前日期、高亮当前时间、时间格式
 */
@Suppress("ktlint:standard:function-naming")
private class AppearanceCalendarSettings(
  private val showCurrentWeekOnly: MutableState<Boolean>,
  private val highlightCurrentDay: MutableState<Boolean>,
  private val highlightCurrentTime: MutableState<Boolean>,
  private val timeFormat24H: MutableState<Boolean>,
) {
  /**
   * As a ColumnScope extension it can be called only from inside a column's content, and the
   * switches appear in the order written.
   */
  @Composable
  fun ColumnScope.Content() {
    // Reading .value during composition makes this recompose whenever the flag changes, from here
    // or elsewhere.
    SettingsSwitchItem(
      title = "只显示本周课程",
      checked = showCurrentWeekOnly.value,
      onCheckedChange = { showCurrentWeekOnly.value = it },
      description = "隐藏非本周的课程",
    )
    SettingsSwitchItem(
      title = "高亮当前日期",
      checked = highlightCurrentDay.value,
      onCheckedChange = { highlightCurrentDay.value = it },
      description = "在课表中突出显示今天",
    )
    SettingsSwitchItem(
      title = "高亮当前时间",
      checked = highlightCurrentTime.value,
      onCheckedChange = { highlightCurrentTime.value = it },
      description = "在课表中显示当前时间线",
    )
    SettingsSwitchItem(
      title = "24小时制",
      checked = timeFormat24H.value,
      onCheckedChange = { timeFormat24H.value = it },
      description = "时间显示格式",
    )
  }
}
