package `fun`.obdano.hanako.timetable.ui

import `fun`.obdano.hanako.timetable.data.TimetableStore

/**
 * 切换课表操作
 * 切换到指定的课表
 */
internal class SwitchTimetableAction(
    private val timetableStore: TimetableStore,
    private val timetableId: String
) {
    suspend operator fun invoke() {
        // Nothing is caught here, so store failures reach the caller.
        timetableStore.switchTimetable(timetableId)
    }
}
