package `fun`.obdano.hanako.timetable.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import `fun`.obdano.hanako.timetable.data.DisplayRules
import `fun`.obdano.hanako.timetable.data.SectionTime
import `fun`.obdano.hanako.timetable.data.SectionTimeTable
import `fun`.obdano.hanako.timetable.data.Semester
import `fun`.obdano.hanako.timetable.data.Timetable
import `fun`.obdano.hanako.timetable.data.TimetableData
import `fun`.obdano.hanako.timetable.data.TimetableStore
import java.time.LocalDate

/*
 * Small parts that the timetable data, section time and background pieces call.
 */

/** Writes the edited name and times into the table. */
internal suspend fun saveSectionTimes(
    timetableStore: TimetableStore,
    table: SectionTimeTable,
    tableName: MutableState<String>,
    times: MutableState<List<SectionTime>>,
) = timetableStore.updateSectionTimeTable(table.copy(name = tableName.value, times = times.value))

@Composable
internal fun RowScope.SectionTimeSaveLabel() = Text("保存", color = Color.White)

@Composable
internal fun BackgroundSupportingText(backgroundUri: MutableState<String?>) =
    Text(if (backgroundUri.value == null) "未设置" else "已设置")

/** Shows 点击填写 in the empty name field. */
internal fun timetableNameDecoration(timetableName: MutableState<String>): @Composable (innerTextField: @Composable () -> Unit) -> Unit =
    { innerTextField ->
        Box(contentAlignment = Alignment.CenterEnd) {
            if (timetableName.value.isEmpty()) Text("点击填写", color = Color(0xFFC7C7CC))
            innerTextField()
        }
    }

@Composable
internal fun SemesterStartDateContent(semesterStartDate: MutableState<LocalDate>) = SemesterStartDateText(semesterStartDate)()

/** A new timetable is left through its save confirmation, so its icon is a close mark. */
@Composable
internal fun TopBarNavigationIcon(isNewMode: Boolean, onNavigateBack: () -> Unit) =
    IconButton(onClick = onNavigateBack) {
        Icon(if (isNewMode) Icons.Filled.Close else Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = Color(0xFF007AFF))
    }

@Composable
internal fun RowScope.TimetableSaveLabel(isNewMode: Boolean, timetableName: MutableState<String>) =
    Text(if (isNewMode) "创建" else "保存", color = if (timetableName.value.isBlank() && isNewMode) Color.Gray else Color(0xFF007AFF))

/** Edit-mode save: the name into its timetable, start date and week into the semester, counts into the display rules. */
internal suspend fun saveEditedTimetable(
    editingTimetable: Timetable,
    editingSemester: Semester?,
    timetableStore: TimetableStore,
    displayRules: DisplayRules,
    timetableData: TimetableData,
    timetableName: MutableState<String>,
    semesterStartDate: MutableState<LocalDate>,
    currentWeek: MutableState<Int>,
    sectionsPerDay: MutableState<String>,
    totalWeeks: MutableState<String>,
) {
    timetableStore.updateTimetables(timetableData.timetables.map { if (it.id == editingTimetable.id) it.copy(name = timetableName.value) else it })
    if (editingSemester != null) {
        timetableStore.saveSemester(editingSemester.copy(startDate = semesterStartDate.value, currentWeek = currentWeek.value))
    }
    timetableStore.updateDisplayRules(
        displayRules.copy(
            sectionsPerDay = sectionsPerDay.value.toIntOrNull() ?: displayRules.sectionsPerDay,
            totalWeeks = totalWeeks.value.toIntOrNull() ?: displayRules.totalWeeks,
        )
    )
}
