/*
 * Lists the semesters of the given TimetableData, highlights the current one, and drives two
 * dialogs through nullable states. A non-null editingSemester shows the editor for that semester,
 * and a non-null showDeleteConfirm shows the delete prompt. Row buttons only set those states or
 * call action objects. All writes go through TimetableStore in coroutines on the screen's scope,
 * and each dialog clears its state at once rather than waiting for the save.
 */
package `fun`.obdano.hanako.timetable.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import `fun`.obdano.hanako.timetable.data.Semester
import `fun`.obdano.hanako.timetable.data.TimetableData
import `fun`.obdano.hanako.timetable.data.TimetableStore
import kotlinx.coroutines.launch

/**
 * 学期设置: the current semester's card, then every semester with 启用 / 编辑 / 删除. The edit
 * dialog sets the name, start date, total weeks and current week.
 */
@Composable
fun SemesterSettingsScreen(
    timetableData: TimetableData,
    timetableStore: TimetableStore,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Null means no edit dialog; setting a semester opens the editor for it.
    val editingSemester = remember { mutableStateOf<Semester?>(null) }
    val showDeleteConfirm = remember { mutableStateOf<Semester?>(null) }
    // Null when no semester matches currentSemesterId; the highlighted card is then omitted.
    val current = timetableData.semesters.find { it.id == timetableData.currentSemesterId }

    SettingsPage(title = "学期设置", onBack = onBack) {
        if (current != null) {
            Card(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
            ) { SemesterCardContent(current)(this) }
        }
        SectionHeader("全部学期")
        MiuixCard(paddingValues = PaddingValues()) {
            timetableData.semesters.forEachIndexed { index, semester ->
                if (index > 0) RowDivider()
                Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                    // A blank name is shown as 未命名学期 in the list.
                    Text(semester.name.ifBlank { "未命名学期" }, style = MiuixTextStyles.body1)
                    Text("${formatDate(semester.startDate)} · 共 ${semester.totalWeeks} 周", style = MiuixTextStyles.body2)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // 启用 is offered only for semesters other than the current one.
                        if (semester.id != timetableData.currentSemesterId) {
                            // StartSemesterAction, EditSemesterAction and DeleteConfirmAction are
                            // built on each recomposition and passed directly as onClick handlers.
                            OutlinedButton(onClick = StartSemesterAction(scope, timetableStore, semester)) { Text("启用") }
                        }
                        OutlinedButton(onClick = EditSemesterAction(semester, editingSemester)) { Text("编辑") }
                        OutlinedButton(onClick = DeleteConfirmAction(semester, showDeleteConfirm)) { Text("删除") }
                    }
                }
            }
        }
    }

    editingSemester.value?.let { semester ->
        val name = remember(semester) { mutableStateOf(semester.name) }
        val startDate = remember(semester) { mutableStateOf(semester.startDate) }
        val totalWeeks = remember(semester) { mutableStateOf(semester.totalWeeks) }
        val currentWeek = remember(semester) { mutableStateOf(semester.currentWeek) }
        // Not keyed, so the picker flag survives a switch to another semester.
        val showDatePicker = remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { editingSemester.value = null },
            title = { Text("编辑学期") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(name.value, { name.value = it }, label = { Text("学期名称") }, singleLine = true)
                    Text("开学日期")
                    OutlinedButton(onClick = { showDatePicker.value = true }) { SemesterStartDateText(startDate)() }
                    Text("学期总周数")
                    TotalWeeksControls(totalWeeks)
                    Text("当前周")
                    CurrentWeekControls(currentWeek, totalWeeks)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val edited = semester.copy(name = name.value, totalWeeks = totalWeeks.value)
                    scope.launch {
                        // The edited copy carries only the new name and week count. It is saved
                        // first; then the start date and, if changed, the current week are applied
                        // to it in that order within the same coroutine.
                        timetableStore.updateSemester(edited)
                        setSemesterStartDate(edited, startDate.value, timetableStore)
                        // A week typed by hand anchors the week count to today; otherwise the week
                        // follows the start date.
                        if (currentWeek.value != semester.currentWeek) setCurrentWeek(edited, timetableStore, currentWeek.value)
                    }
                    editingSemester.value = null
                }) { Text(AppStrings.SAVE) }
            },
            dismissButton = { TextButton(onClick = { editingSemester.value = null }) { Text("取消") } },
        )
        // The picker writes straight into the draft startDate; nothing is saved until the confirm
        // button is pressed.
        if (showDatePicker.value) {
            CommonDatePickerDialog(
                selectedDate = startDate.value,
                onDismiss = { showDatePicker.value = false },
                onDateSelected = { startDate.value = it; showDatePicker.value = false }
            )
        }
    }

    // Confirming deletes by id in a coroutine and closes the prompt immediately; dismissing only
    // clears the state.
    showDeleteConfirm.value?.let { semester ->
        AlertDialog(
            onDismissRequest = { showDeleteConfirm.value = null },
            title = { Text("删除学期") },
            text = { Text("确定删除「${semester.name}」？") },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch { timetableStore.deleteSemester(semester.id) }
                    showDeleteConfirm.value = null
                }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { showDeleteConfirm.value = null }) { Text("取消") } },
        )
    }
}
