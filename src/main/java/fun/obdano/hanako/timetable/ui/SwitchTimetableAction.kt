/*
 * Switches the store's current timetable, either from a dialog's selected id, then closing that
 * dialog, or from an id fixed when the action object is built.
 */
package `fun`.obdano.hanako.timetable.ui

import androidx.compose.runtime.MutableState
import `fun`.obdano.hanako.timetable.data.TimetableStore

suspend fun switchCurrentTimetable(
    store: TimetableStore,
    selectedId: MutableState<String?>,
    showSwitchTimetableDialog: MutableState<Boolean>
) {
    // A null selection returns early, so the switch is skipped and the dialog stays open.
    store.switchTimetable(selectedId.value ?: return)
    showSwitchTimetableDialog.value = false
}

/**
 * 切换课表操作
 * 切换到指定的课表
 */
internal class SwitchTimetableAction(
    private val timetableStore: TimetableStore,
    private val timetableId: String
) {
    suspend operator fun invoke() {
        timetableStore.switchTimetable(timetableId)
    }
}
