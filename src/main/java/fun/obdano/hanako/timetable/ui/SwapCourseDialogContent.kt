/*
 * Renders the body of the course-move dialog from states owned by the caller: two picker flags,
 * two dates and the dialog's own visibility flag. It never shows a date picker itself. Its buttons
 * raise the flags, and the caller composes the pickers and writes the dates back. Confirm builds
 * the moved data with TimetableData.moveCourses, saves it through TimetableStore on the caller's
 * scope, and then clears the visibility flag.
 */
package `fun`.obdano.hanako.timetable.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import `fun`.obdano.hanako.timetable.data.Semester
import `fun`.obdano.hanako.timetable.data.TimetableData
import `fun`.obdano.hanako.timetable.data.TimetableStore

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Dialog body for moving one day's courses in the given semester to another date.
 */
@Composable
internal fun ColumnScope.SwapCourseDialogContent(
    showSourceDatePicker: MutableState<Boolean>,
    sourceDate: MutableState<LocalDate>,
    showTargetDatePicker: MutableState<Boolean>,
    targetDate: MutableState<LocalDate>,
    scope: CoroutineScope,
    semester: Semester,
    timetableData: TimetableData,
    timetableStore: TimetableStore,
    showSwapCourseDialog: MutableState<Boolean>,
) {
    // An inner Column with 24 dp padding, inside the caller's ColumnScope, lays the fields out top
    // to bottom and left-aligned.
    Column(
        modifier = Modifier.padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Title
        Text(
            "日期之间调课",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            color = Color.Black,
        )
        Spacer(Modifier.height(16.dp))

        // Source date
        Text(
            "从：",
            style = MaterialTheme.typography.bodyMedium,
            color = Color.Gray,
        )
        Spacer(Modifier.height(8.dp))
        // Clicking only raises the flag; whatever observes showSourceDatePicker is responsible for
        // writing sourceDate.
        OutlinedButton(
            onClick = { showSourceDatePicker.value = true },
            modifier = Modifier.fillMaxWidth(),
        ) {
            // LocalDate.toString renders ISO-8601 (yyyy-MM-dd).
            Text(sourceDate.value.toString())
        }
        Spacer(Modifier.height(16.dp))

        // Target date
        Text(
            "到：",
            style = MaterialTheme.typography.bodyMedium,
            color = Color.Gray,
        )
        Spacer(Modifier.height(8.dp))
        // Same pattern as the source button: it only sets showTargetDatePicker.
        OutlinedButton(
            onClick = { showTargetDatePicker.value = true },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(targetDate.value.toString())
        }

        Spacer(Modifier.height(8.dp))
        // Reads both states during composition, so this summary recomposes whenever either date
        // changes.
        Text(
            "将${sourceDate.value}的课程移动到${targetDate.value}",
            style = MaterialTheme.typography.bodySmall,
            color = Color.Gray,
        )
        Spacer(Modifier.height(16.dp))

        // Buttons
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // Cancel closes the dialog without saving; chosen dates stay in their states.
            TextButton(onClick = { showSwapCourseDialog.value = false }) { Text("取消") }
            Spacer(Modifier.width(8.dp))
            // Keys omit the two dates because the lambda reads their .value only when the
            // coroutine runs, so it always saves the dates chosen at click time.
            val onConfirm = remember<() -> Unit>(scope, semester, timetableData, timetableStore) {
                {
                    // Moves the source date's courses to the target date, saves and closes the dialog
                    scope.launch {
                        // moveCourses runs on the timetableData captured when the lambda was
                        // built. Because timetableData is a remember key, newer data passed in
                        // produces a new lambda. The whole result replaces the stored data.
                        timetableStore.saveTimetableData(
                            timetableData.moveCourses(semester, sourceDate.value, targetDate.value),
                        )
                        // The dialog closes only after saveTimetableData returns; if it throws,
                        // this line is never reached and the dialog stays open.
                        showSwapCourseDialog.value = false
                    }
                }
            }
            // Disabled while both dates are equal, so moving a day onto itself is never submitted.
            Button(
                onClick = onConfirm,
                enabled = sourceDate.value != targetDate.value,
            ) { Text("确定") }
        }
    }
}
