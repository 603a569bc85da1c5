/*
 * Renames and redescribes the currently selected timetable in the store; requires a selection,
 * since the non-null assertion throws when selectedTimetable holds null.
 */
package `fun`.obdano.hanako.timetable.ui

import androidx.compose.runtime.MutableState

import `fun`.obdano.hanako.timetable.data.Timetable
import `fun`.obdano.hanako.timetable.data.TimetableStore

internal suspend fun renameSelectedTimetable(
    timetableStore: TimetableStore,
    newName: String,
    newDescription: String,
    selectedTimetable: MutableState<Timetable?>
) {
    timetableStore.renameTimetable(selectedTimetable.value!!.id, newName, newDescription)
}
