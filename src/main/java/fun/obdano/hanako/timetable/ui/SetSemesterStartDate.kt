/*
 * Saves a copy of the edited semester whose start date becomes the date's epoch-day count, and
 * skips the update when no semester is selected.
 */
package `fun`.obdano.hanako.timetable.ui

import `fun`.obdano.hanako.timetable.data.Semester
import `fun`.obdano.hanako.timetable.data.TimetableStore
import java.time.LocalDate

internal suspend fun setSemesterStartDate(
    editingSemester: Semester?,
    date: LocalDate,
    timetableStore: TimetableStore
) {
    editingSemester?.copy(startDate = date.toEpochDay())?.let {
        timetableStore.updateSemester(it)
    }
}
