/*
 * Draws the centered top bar of the timetable data editor, with a back control and a save button.
 * The save button branches on isNewMode. For a new timetable it only raises the showSaveConfirm
 * flag so that a dialog can confirm first. For an existing one it launches a coroutine in the
 * given scope that saves the edited values and then navigates back. The form state arrives as
 * MutableState holders owned by the caller. The button stays disabled while a new timetable's name
 * is blank, but existing timetables can always be saved.
 */
package `fun`.obdano.hanako.timetable.ui

import android.util.Log
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import `fun`.obdano.hanako.timetable.data.DisplayRules
import `fun`.obdano.hanako.timetable.data.Semester
import `fun`.obdano.hanako.timetable.data.Timetable
import `fun`.obdano.hanako.timetable.data.TimetableData
import `fun`.obdano.hanako.timetable.data.TimetableStore
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Opt-in is needed because CenterAlignedTopAppBar and topAppBarColors are experimental Material 3
 * APIs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TimetableTopBar(
    isNewMode: Boolean,
    onNavigateBack: () -> Unit,
    scope: CoroutineScope,
    editingTimetable: Timetable,
    timetableStore: TimetableStore,
    editingSemester: Semester?,
    displayRules: DisplayRules,
    timetableData: TimetableData,
    timetableName: MutableState<String>,
    showSaveConfirm: MutableState<Boolean>,
    semesterStartDate: MutableState<LocalDate>,
    currentWeek: MutableState<Int>,
    sectionsPerDay: MutableState<String>,
    totalWeeks: MutableState<String>
) {
    CenterAlignedTopAppBar(
        title = {
            Text(
                text = "课表数据",
                fontSize = 17.sp,
                fontWeight = FontWeight.Medium
            )
        },
        navigationIcon = {
            TopBarNavigationIcon(isNewMode = isNewMode, onNavigateBack = onNavigateBack)
        },
        actions = {
            TextButton(
                onClick = {
                    Log.d(
                        "TimetableData",
                        "TopBar保存被点击, isNewMode=$isNewMode, name=${timetableName.value}"
                    )
                    if (isNewMode) {
                        // New timetables are confirmed in a dialog before saving
                        showSaveConfirm.value = true
                    } else {
                        // Navigation waits for the save, since leaving cancels the screen's
                        // scope.
                        scope.launch {
                            // The MutableState holders themselves are passed, so the save reads
                            // the values current at tap time rather than those captured when the
                            // bar was composed.
                            saveEditedTimetable(
                                editingTimetable, editingSemester, timetableStore,
                                displayRules, timetableData, timetableName,
                                semesterStartDate, currentWeek, sectionsPerDay, totalWeeks
                            )
                            // This runs only after saveEditedTimetable returns; if the save
                            // throws, the coroutine ends and the screen stays open.
                            onNavigateBack()
                        }
                    }
                },
                enabled = timetableName.value.isNotBlank() || !isNewMode,
                content = { TimetableSaveLabel(isNewMode, timetableName) }
            )
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFFF5F5F7))
    )
}
