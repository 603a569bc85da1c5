package `fun`.obdano.hanako.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import `fun`.obdano.hanako.timetable.ui.MiuixCard
import `fun`.obdano.hanako.timetable.ui.RowDivider
import `fun`.obdano.hanako.timetable.ui.SettingRow
import `fun`.obdano.hanako.timetable.ui.SettingsPage

/**
 * 常见问题: short answers about the timetable's own settings.
 */
@Composable
fun FaqScreen(onBack: () -> Unit) {
    SettingsPage(title = "常见问题", onBack = onBack) {
        MiuixCard(PaddingValues(top = 16.dp)) {
            listOf(
                "当前周不对？" to "在学期设置里修改开学日期或当前周，之后每周自动递增。",
                "如何导入课表？" to "在课表页选择学校，登录教务系统并打开课表页面后导入；也可导入 Excel、HTML 或备份文件。",
                "上课时间不对？" to "在节课时间中选择或编辑时间表，保存前可检查时间是否重叠。",
                "小部件不显示课程？" to "在全局设置里添加小部件，并确认当前课表和当前周正确。",
            ).forEachIndexed { i, (q, a) ->
                if (i > 0) RowDivider()
                SettingRow(q, a, null, "")
            }
        }
    }
}
