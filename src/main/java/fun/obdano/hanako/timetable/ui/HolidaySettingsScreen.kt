/*
 * Shows the holiday list for the given TimetableData and hosts two dialogs: one adds an entry and
 * one moves a day's courses. Screen-level flags decide which dialog is composed. Each dialog keeps
 * its input in states remembered inside its own if-branch, so closing it drops them and reopening
 * starts from defaults. Writes go through TimetableStore in coroutines launched on the screen's
 * scope.
 */
package `fun`.obdano.hanako.timetable.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import `fun`.obdano.hanako.timetable.data.Holiday
import `fun`.obdano.hanako.timetable.data.HolidayType
import `fun`.obdano.hanako.timetable.data.TimetableData
import `fun`.obdano.hanako.timetable.data.TimetableStore
import kotlinx.coroutines.launch
import java.time.LocalDate

/**
 * The when has no else branch, so adding a HolidayType entry fails to compile until that entry
 * gets a label here.
 */
private val HolidayType.label get() = when (this) {
    HolidayType.HOLIDAY -> "放假"
    HolidayType.WORKDAY -> "调休上课"
    HolidayType.EXAM -> "考试"
}

/**
 * 节假日: the dated holidays, workdays and exams (add, delete), and 调课, which moves one date's
 * classes of the current semester to another date.
 */
@Composable
fun HolidaySettingsScreen(
    timetableData: TimetableData,
    timetableStore: TimetableStore,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val showAddDialog = remember { mutableStateOf(false) }
    val showSwapCourseDialog = remember { mutableStateOf(false) }
    // Null when no semester matches currentSemesterId; the 调课 section and its dialog are then left
    // out, since a move needs a semester.
    val semester = timetableData.semesters.find { it.id == timetableData.currentSemesterId }

    SettingsPage(
        title = "节假日设置",
        onBack = onBack,
        actions = { IconButton(onClick = { showAddDialog.value = true }) { Icon(Icons.Filled.Add, contentDescription = "添加节假日") } }
    ) {
        SectionHeader("节假日")
        MiuixCard(PaddingValues()) {
            // The placeholder row is given no click action.
            if (timetableData.holidays.isEmpty()) SettingRow("暂无节假日", null, null, "")
            // Sorted by epoch day, earliest first, on every recomposition. sortedBy is stable, so
            // entries on the same day keep their stored order. A divider goes before every row
            // except the first.
            timetableData.holidays.sortedBy { it.dateEpochDay }.forEachIndexed { index, holiday ->
                if (index > 0) RowDivider()
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f).padding(start = 16.dp, top = 12.dp, bottom = 12.dp)) {
                        Text(holiday.name, style = MiuixTextStyles.body1)
                        Text("${holiday.date} · ${holiday.type.label}", style = MiuixTextStyles.body2, color = Color(0xFF8E8E93))
                    }
                    // Deletes by id at once, with no confirmation step.
                    IconButton(onClick = { scope.launch { timetableStore.deleteHoliday(holiday.id) } }) {
                        Icon(Icons.Filled.Delete, contentDescription = "删除${holiday.name}")
                    }
                }
            }
        }
        if (semester != null) {
            SectionHeader("调课")
            MiuixCard(PaddingValues()) {
                SettingRow("日期之间调课", "把某天的课程移到另一天", { showSwapCourseDialog.value = true }, "")
            }
        }
    }

    // These states live inside the branch, so each opening starts with an empty name, today's date
    // and HOLIDAY selected.
    if (showAddDialog.value) {
        val name = remember { mutableStateOf("") }
        val date = remember { mutableStateOf(LocalDate.now()) }
        val type = remember { mutableStateOf(HolidayType.HOLIDAY) }
        val showDatePicker = remember { mutableStateOf(false) }
        // On confirm the name is trimmed, the date is stored as its epoch-day count and isRestDay
        // is set only for HOLIDAY. The button is enabled only for a non-blank name, so the trimmed
        // name is never empty. The dialog closes at once, without waiting for addHoliday.
        AlertDialog(
            onDismissRequest = { showAddDialog.value = false },
            title = { Text("添加节假日") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(name.value, { name.value = it }, label = { Text("名称") }, singleLine = true)
                    OutlinedButton(onClick = { showDatePicker.value = true }, modifier = Modifier.fillMaxWidth()) { Text(date.value.toString()) }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // One chip per HolidayType, in declaration order; selecting one replaces
                        // the previous choice, so exactly one type is always set.
                        HolidayType.entries.forEach { t ->
                            FilterChip(selected = type.value == t, onClick = { type.value = t }, label = { Text(t.label) })
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val holiday = Holiday(
                            name = name.value.trim(),
                            dateEpochDay = date.value.toEpochDay(),
                            type = type.value,
                            isRestDay = type.value == HolidayType.HOLIDAY
                        )
                        scope.launch { timetableStore.addHoliday(holiday) }
                        showAddDialog.value = false
                    },
                    enabled = name.value.isNotBlank()
                ) { Text("添加") }
            },
            dismissButton = { TextButton(onClick = { showAddDialog.value = false }) { Text("取消") } },
        )
        // Composed after the AlertDialog while its flag is set; picking writes the date and closes
        // only the picker.
        if (showDatePicker.value) {
            CommonDatePickerDialog(date.value, { showDatePicker.value = false }) { date.value = it; showDatePicker.value = false }
        }
    }

    // Both dates start at today, so SwapCourseDialogContent keeps its confirm button disabled
    // until one of them is changed.
    if (showSwapCourseDialog.value && semester != null) {
        val showSourceDatePicker = remember { mutableStateOf(false) }
        val sourceDate = remember { mutableStateOf(LocalDate.now()) }
        val showTargetDatePicker = remember { mutableStateOf(false) }
        val targetDate = remember { mutableStateOf(LocalDate.now()) }
        Dialog(onDismissRequest = { showSwapCourseDialog.value = false }) {
            Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
                // The dialog content only raises the picker flags; the pickers below read those
                // flags and write the chosen date back into the shared states.
                SwapCourseDialogContent(
                    showSourceDatePicker, sourceDate, showTargetDatePicker, targetDate,
                    scope, semester, timetableData, timetableStore, showSwapCourseDialog,
                )
            }
        }
        if (showSourceDatePicker.value) {
            CommonDatePickerDialog(sourceDate.value, { showSourceDatePicker.value = false }) { sourceDate.value = it; showSourceDatePicker.value = false }
        }
        if (showTargetDatePicker.value) {
            CommonDatePickerDialog(targetDate.value, { showTargetDatePicker.value = false }) { targetDate.value = it; showTargetDatePicker.value = false }
        }
    }
}
