/*
 * Builds the global settings page from the passed TimetableData and keeps all of its UI state in
 * remembered states local to this composition. Two values come from SharedPreferences once, on
 * first composition: the auto-update flag and the path of the empty-view image. Rows only flip
 * flags or launch pickers. The timetable switcher and the widget-type chooser are drawn afterwards
 * as dialogs gated by those flags, and both close through GlobalDialog, which clears the same flag
 * on dismiss.
 */
package `fun`.obdano.hanako.timetable.ui

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import `fun`.obdano.hanako.timetable.data.TimetableData
import `fun`.obdano.hanako.timetable.data.TimetableStore

/**
 * 全局设置: the current timetable, update check, widgets and their empty-state image, the
 * display switches and the link to class reminders.
 */
@Composable
fun GlobalSettingsScreen(
    data: TimetableData,
    store: TimetableStore,
    onBack: () -> Unit,
    onClassReminder: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val showSwitchTimetableDialog = remember { mutableStateOf(false) }
    // Seeded with the current timetable id and reset to it each time the switch dialog opens, so a
    // pick that was never confirmed does not come back.
    val selectedId = remember { mutableStateOf<String?>(data.currentTimetableId) }
    val showWidgetTypeDialog = remember { mutableStateOf(false) }
    val autoCheckUpdate = remember {
        // Read inside remember, so the preference is loaded once per entry into composition; a
        // missing key reads as false.
        mutableStateOf(context.getSharedPreferences("global_settings", Context.MODE_PRIVATE).getBoolean("auto_check_update", false))
    }
    val emptyViewImageUri = remember {
        // A missing path becomes the empty string, which the image row below reports as 未设置.
        mutableStateOf(context.getSharedPreferences("widget_settings", Context.MODE_PRIVATE).getString("empty_view_image_path", null) ?: "")
    }
    // GetContent hands back null when the user leaves the picker without choosing, so only a real
    // pick reaches copyEmptyViewImage.
    val pickEmptyImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) copyEmptyViewImage(context, uri, emptyViewImageUri)
    }
    // These four switches start from the literal values here each time the screen enters
    // composition; nothing in this function loads them.
    val followWallpaperTheme = remember { mutableStateOf(false) }
    val vibrateFeedback = remember { mutableStateOf(true) }
    val showTimeConfigError = remember { mutableStateOf(true) }
    val addBottomSpace = remember { mutableStateOf(false) }

    SettingsPage(title = "全局设置", onBack = onBack) {
        SectionHeader("课表")
        MiuixCard(PaddingValues()) {
            SettingRow("设置当前课表", null, {
                selectedId.value = data.currentTimetableId
                showSwitchTimetableDialog.value = true
            }, data.getCurrentTimetable().name)
            RowDivider()
            SettingRow("上课提醒", null, onClassReminder, "")
        }
        SectionHeader("小部件")
        MiuixCard(PaddingValues()) {
            SettingRow("添加小部件", null, { showWidgetTypeDialog.value = true }, "")
            RowDivider()
            SettingRow("无课时显示的图片", null, { pickEmptyImage.launch("image/*") }, if (emptyViewImageUri.value.isBlank()) "未设置" else "已设置")
        }
        SectionHeader("通用")
        MiuixCard(PaddingValues()) {
            CheckRow("自动检查更新") { AutoCheckUpdateCheckbox(context, scope, autoCheckUpdate) }
            RowDivider()
            CheckRow("跟随壁纸主题") { FollowWallpaperThemeCheckbox(followWallpaperTheme) }
            RowDivider()
            CheckRow("振动反馈") { VibrateFeedbackCheckbox(vibrateFeedback) }
            RowDivider()
            CheckRow("显示时间配置错误") { ShowTimeConfigErrorCheckbox(showTimeConfigError) }
            RowDivider()
            CheckRow("底部留白") { AddBottomSpaceCheckbox(addBottomSpace) }
        }
    }

    // Composed only while the flag is set; clearing it, from the dialog or by dismissing, removes
    // the dialog on the next recomposition.
    if (showSwitchTimetableDialog.value) {
        GlobalDialog(showSwitchTimetableDialog) {
            SwitchTimetableDialogContent(data.timetables, selectedId, scope, store, data.currentTimetableId, showSwitchTimetableDialog).Content()
        }
    }
    if (showWidgetTypeDialog.value) {
        GlobalDialog(showWidgetTypeDialog) { WidgetTypeSettings(context, showWidgetTypeDialog) }
    }
}

/**
 * Lays out one settings line, with the title as the headline and the given checkbox composable in
 * the trailing slot.
 */
@Composable
private fun CheckRow(title: String, checkbox: @Composable () -> Unit) {
    ListItem(headlineContent = { Text(title) }, trailingContent = checkbox)
}

/**
 * Dismissing by back press or outside tap clears the visible flag that the caller tests before
 * composing this, and that is what hides the dialog.
 */
@Composable
private fun GlobalDialog(visible: MutableState<Boolean>, content: @Composable ColumnScope.() -> Unit) {
    Dialog(onDismissRequest = { visible.value = false }) {
        Card(colors = CardDefaults.cardColors(containerColor = Color.White), content = content)
    }
}
