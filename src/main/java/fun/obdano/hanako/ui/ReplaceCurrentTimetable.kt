/*
 * Replaces the current timetable's courses with the given list. If a semester name is given, it
 * also renames the current timetable and the current semester.
 */
package `fun`.obdano.hanako.ui

import `fun`.obdano.hanako.timetable.data.Course
import `fun`.obdano.hanako.timetable.data.TimetableStore
import kotlinx.coroutines.flow.first

suspend fun replaceCurrentTimetable(
    timetableStore: TimetableStore,
    courses: List<Course>,
    semesterName: String,
) {
    // Clearing runs before adding, so only the new courses remain.
    timetableStore.clearCurrentTimetableCourses()
    timetableStore.addCourses(courses)
    // A blank name leaves both names unchanged.
    if (semesterName.isBlank()) return
    val data = timetableStore.timetableData.first()
    data.timetables.find { it.id == data.currentTimetableId }?.let { tt ->
        timetableStore.renameTimetable(tt.id, semesterName)
    }
    data.semesters.find { it.id == data.currentSemesterId }?.let { sem ->
        timetableStore.updateSemester(sem.copy(name = semesterName))
    }
}
