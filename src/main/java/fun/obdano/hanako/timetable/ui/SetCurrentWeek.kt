/*
 * Stores a new current week for the semester being edited, and does nothing when no semester is
 * selected.
 */
package `fun`.obdano.hanako.timetable.ui

import `fun`.obdano.hanako.timetable.data.Semester
import `fun`.obdano.hanako.timetable.data.TimetableStore

internal suspend fun setCurrentWeek(
    editingSemester: Semester?,
    timetableStore: TimetableStore,
    week: Int
) {
    if (editingSemester != null) timetableStore.updateCurrentWeek(editingSemester.id, week)
}
