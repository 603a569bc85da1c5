/*
 * Compose screen that edits one section-time table: its name, each section's start and end time,
 * and an optional fixed length that shifts all later sections. All edits live in remembered local
 * state seeded from the stored table. Nothing is persisted until Save, which copies the table with
 * the edited name and times, hands it to the store in a coroutine, then navigates back. The name,
 * time and check dialogs are driven by flags or by editingIndex and are drawn after the main
 * column. recalculateTimes does the chaining of later sections when a fixed length is on.
 */
package `fun`.obdano.hanako.timetable.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import `fun`.obdano.hanako.timetable.data.SectionTime
import `fun`.obdano.hanako.timetable.data.TimetableData
import `fun`.obdano.hanako.timetable.data.TimetableStore

import java.time.Duration
import java.time.LocalTime
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.launch

/**
 * tableId is looked up in timetableData.sectionTimeTables; onNavigateBack is called from the back
 * button, after a save finishes, and when no table has that id.
 */
@Composable
fun SectionTimeEditScreen(
    tableId: String,
    timetableData: TimetableData,
    timetableStore: TimetableStore,
    onNavigateBack: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val table = timetableData.sectionTimeTables.find { it.id == tableId }
    if (table == null) {
        // Navigation runs inside a LaunchedEffect so it happens after composition rather than
        // during it, and the return skips drawing the rest of the screen.
        LaunchedEffect(Unit) { onNavigateBack() }
        return
    }
    // These remember calls have no keys, so they capture the table's values only on first
    // composition; later changes to timetableData do not reset unsaved edits.
    var tableName by remember { mutableStateOf(table.name) }
    var sameDuration by remember { mutableStateOf(false) }
    // Fifty minutes is only the starting value; it is used only when sameDuration is on.
    var durationMinutes by remember { mutableStateOf(50) }
    // Edits always assign a fresh list to times instead of mutating it in place, because only a
    // new value assigned to this state triggers recomposition.
    var times by remember { mutableStateOf(table.times.toMutableList()) }
    var showNameDialog by remember { mutableStateOf(false) }
    // A non-null value is the index of the section whose time dialog is open.
    var editingIndex by remember { mutableStateOf<Int?>(null) }
    var showCheckDialog by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF5F5F7)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            OutlinedButton(
                onClick = onNavigateBack,
                shape = RoundedCornerShape(20.dp),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)
            ) { Text("返回", style = MaterialTheme.typography.labelMedium) }
            // The title shows the edited name live, before it is saved.
            Text(
                tableName,
                color = Color.Black,
                fontSize = MaterialTheme.typography.titleMedium.fontSize,
                fontWeight = FontWeight.Bold
            )
            OutlinedButton(
                onClick = { showCheckDialog = true },
                shape = RoundedCornerShape(20.dp),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)
            ) { Text("检查", style = MaterialTheme.typography.labelMedium) }
        }
        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 32.dp)) {
            item {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { showNameDialog = true }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text("名称")
                    Text(tableName)
                }
            }
            item {
                Text("时间表名称: ",
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            item {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Switch(checked = sameDuration, onCheckedChange = { sameDuration = it })
                    // onValueChange keeps the old number when the text is not an integer, so
                    // clearing the field or typing letters has no effect. Zero or negative values
                    // are accepted here, and recalculateTimes then ignores them and derives the
                    // length from the edited section.
                    OutlinedTextField(
                        value = durationMinutes.toString(),
                        onValueChange = { value -> value.toIntOrNull()?.let { durationMinutes = it } },
                        enabled = sameDuration,
                        singleLine = true
                    )
                }
            }
            item {
                Text("相同时长, 单位: 分钟",
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            item {
                Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                    // All rows sit in one LazyColumn item, and each row's index becomes
                    // editingIndex when tapped.
                    times.forEachIndexed { index, time ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { editingIndex = index }
                                .padding(vertical = 8.dp),
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Text("第 ${index + 1} 节")
                            Text("${time.startTime} - ${time.endTime}")
                        }
                    }
                }
            }
            item {
                Button(
                    onClick = {
                        scope.launch {
                            // copy keeps the table's id and other fields and replaces only name
                            // and times. Navigation waits until the store call returns because
                            // both run in the same coroutine.
                            timetableStore.updateSectionTimeTable(table.copy(name = tableName, times = times))
                            onNavigateBack()
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                ) { Text("保存") }
            }
        }
    }
    if (showNameDialog) {
        // nameEdit is remembered inside the if block, so it leaves composition when the dialog
        // closes and is re-seeded from the current tableName the next time it opens. Cancel
        // therefore discards the typed text.
        var nameEdit by remember { mutableStateOf(tableName) }
        AlertDialog(
            onDismissRequest = { showNameDialog = false },
            confirmButton = {
                TextButton(onClick = { tableName = nameEdit; showNameDialog = false }) { Text("确定") }
            },
            dismissButton = {
                TextButton(onClick = { showNameDialog = false }) { Text("取消") }
            },
            title = { Text("修改名称") },
            text = {
                OutlinedTextField(
                    value = nameEdit,
                    onValueChange = { nameEdit = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("名称") },
                    singleLine = true
                )
            }
        )
    }
    if (editingIndex != null) {
        val index = editingIndex!!
        // As with nameEdit, these start from the selected section's current times each time the
        // dialog opens.
        var timeEditStart by remember { mutableStateOf(times[index].startTime) }
        var timeEditEnd by remember { mutableStateOf(times[index].endTime) }
        AlertDialog(
            onDismissRequest = { editingIndex = null },
            confirmButton = {
                TextButton(onClick = {
                    times = if (sameDuration) {
                        // The edited section takes the typed times and every later section is
                        // rebuilt back to back with the fixed length. Example with 50 minutes:
                        // editing section 1 to 08:10-09:00 makes section 2 09:00-09:50 and section
                        // 3 09:50-10:40.
                        recalculateTimes(times, index, timeEditStart, timeEditEnd, durationMinutes.toLong()).toMutableList()
                    } else {
                        // Only the edited section changes, and the typed strings are stored
                        // exactly as entered.
                        times.toMutableList().apply { this[index] = SectionTime(timeEditStart, timeEditEnd) }
                    }
                    editingIndex = null
                }) { Text("确定") }
            },
            dismissButton = {
                TextButton(onClick = { editingIndex = null }) { Text("取消") }
            },
            title = { Text("第 ${index + 1} 节时间") },
            text = {
                Column {
                    OutlinedTextField(
                        value = timeEditStart,
                        onValueChange = { timeEditStart = it },
                        label = { Text("开始时间 (HH:mm)") },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    OutlinedTextField(
                        value = timeEditEnd,
                        onValueChange = { timeEditEnd = it },
                        label = { Text("结束时间 (HH:mm)") },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true
                    )
                }
            }
        )
    }
    if (showCheckDialog) {
        // "HH:mm" strings are compared directly as text
        val issues = buildList {
            // Only neighbouring pairs are compared. With zero or one section the range is empty
            // and no issue is reported. An end equal to the next start passes because the
            // comparison is strict.
            for (i in 0 until times.size - 1) {
                if (times[i].endTime > times[i + 1].startTime) {
                    add("第 ${i + 1} 节的结束时间 (${times[i].endTime}) 晚于第 ${i + 2} 节的开始时间 (${times[i + 1].startTime})")
                }
            }
        }
        // The dialog shows each message in red, or a single all-clear line when the list is empty.
        AlertDialog(
            onDismissRequest = { showCheckDialog = false },
            confirmButton = {
                TextButton(onClick = { showCheckDialog = false }) { Text("确定") }
            },
            title = { Text("检查结果") },
            text = {
                if (issues.isEmpty()) Text("时间顺序正常，没有发现冲突。")
                else Column {
                    issues.forEach { msg ->
                        Text(msg, color = Color(0xFFFF3B30), style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(vertical = 4.dp))
                    }
                }
            }
        )
    }
}

/**
 * Returns a copy of times in which changedIndex holds the new times and each later section starts
 * where the previous one ends. fixedDurationMinutes, when positive, sets each later section's
 * length.
 */
private fun recalculateTimes(
    times: List<SectionTime>,
    changedIndex: Int,
    newStartTime: String,
    newEndTime: String,
    fixedDurationMinutes: Long? = null
): List<SectionTime> {
    // An index past the end leaves the list untouched.
    if (changedIndex >= times.size) return times
    val formatter = DateTimeFormatter.ofPattern("HH:mm")
    val result = times.toMutableList()
    result[changedIndex] = SectionTime(newStartTime, newEndTime)
    // A positive fixed length wins. Otherwise the length comes from the edited section, for
    // example 08:00 to 08:45 gives 45. If either time fails to parse as HH:mm, the result is
    // returned with only the edited section replaced.
    val durationMinutes = if (fixedDurationMinutes != null && fixedDurationMinutes > 0) {
        fixedDurationMinutes
    } else {
        val start = runCatching { LocalTime.parse(newStartTime, formatter) }.getOrNull() ?: return result
        val end = runCatching { LocalTime.parse(newEndTime, formatter) }.getOrNull() ?: return result
        Duration.between(start, end).toMinutes()
    }
    // Each step reads result[i - 1], which was just rewritten, so the changes chain down the list.
    // If a previous end cannot be parsed, that section is left as it was and the next one chains
    // from that section's own end.
    for (i in (changedIndex + 1) until result.size) {
        val prevEnd = runCatching { LocalTime.parse(result[i - 1].endTime, formatter) }.getOrNull() ?: continue
        // LocalTime wraps past midnight, so 23:30 plus 50 minutes gives 00:20.
        val nextEnd = prevEnd.plusMinutes(durationMinutes)
        result[i] = SectionTime(
            startTime = prevEnd.format(formatter),
            endTime = nextEnd.format(formatter)
        )
    }
    return result
}
