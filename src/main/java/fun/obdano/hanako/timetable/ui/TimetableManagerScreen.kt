/*
 * Lists the stored timetables in a settings page and hosts two dialogs driven by shared state.
 * TimetableListColumnContent receives the edit-mode flag, the selected timetable and both dialog
 * states, and sets them. This function then shows the rename dialog when showEditDialog is on and
 * a timetable is selected, and the delete dialog whenever showDeleteConfirm holds a target.
 * Confirming either dialog launches the store call in the remembered scope and closes the dialog
 * at once, without waiting for the call to finish.
 */
package `fun`.obdano.hanako.timetable.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import `fun`.obdano.hanako.timetable.data.Timetable
import `fun`.obdano.hanako.timetable.data.TimetableData
import `fun`.obdano.hanako.timetable.data.TimetableStore
import kotlinx.coroutines.launch

/**
 * 课表管理: lists the timetables; a tap opens one in the editor, + opens a blank editor, and edit
 * mode renames or deletes the checked timetable.
 */
@Composable
fun TimetableManagerScreen(
    data: TimetableData,
    store: TimetableStore,
    onBack: () -> Unit,
    onOpenEditor: (String?) -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    val isEditMode = remember { mutableStateOf(false) }
    val selectedTimetable = remember { mutableStateOf<Timetable?>(null) }
    val showEditDialog = remember { mutableStateOf(false) }
    // Holds the timetable awaiting delete confirmation. A non-null value both opens the dialog and
    // names its target, and null closes it.
    val showDeleteConfirm = remember { mutableStateOf<Timetable?>(null) }

    SettingsPage(
        title = "课表管理",
        onBack = onBack,
        scrollable = false,
        actions = {
            TextButton(onClick = { isEditMode.value = !isEditMode.value }) { Text(if (isEditMode.value) "完成" else "编辑") }
            IconButton(onClick = { onOpenEditor(null) }) { Icon(Icons.Filled.Add, contentDescription = "新建课表") }
        }
    ) {
        Column(Modifier.padding(16.dp)) {
            TimetableListColumnContent(data, onOpenEditor, isEditMode, selectedTimetable, showEditDialog, showDeleteConfirm)
        }
    }

    val selected = selectedTimetable.value
    if (showEditDialog.value && selected != null) {
        // The fields are seeded from the selected timetable when the dialog enters composition and
        // are kept only locally; the store changes only when 确定 is pressed.
        val name = remember { mutableStateOf(selected.name) }
        val description = remember { mutableStateOf(selected.description) }
        // 确定 passes the trimmed name but the description untouched. It is enabled only while the
        // name has a non-blank character, so the trimmed name is never empty: "  Spring " is saved
        // as "Spring".
        AlertDialog(
            onDismissRequest = { showEditDialog.value = false },
            title = { Text("重命名") },
            text = {
                Column {
                    OutlinedTextField(name.value, { name.value = it }, label = { Text("名称") }, singleLine = true)
                    OutlinedTextField(description.value, { description.value = it }, label = { Text("描述") })
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch { renameSelectedTimetable(store, name.value.trim(), description.value, selectedTimetable) }
                        showEditDialog.value = false
                    },
                    enabled = name.value.isNotBlank()
                ) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { showEditDialog.value = false }) { Text("取消") } },
        )
    }

    // Deleting also clears selectedTimetable, so the rename dialog, which needs a selection,
    // cannot open with the removed timetable.
    showDeleteConfirm.value?.let { target ->
        AlertDialog(
            onDismissRequest = { showDeleteConfirm.value = null },
            title = { Text("删除课表") },
            text = { Text("确定删除「${target.name}」及其全部课程？") },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch { removeTimetable(store, target) }
                    showDeleteConfirm.value = null
                    selectedTimetable.value = null
                }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { showDeleteConfirm.value = null }) { Text("取消") } },
        )
    }
}
