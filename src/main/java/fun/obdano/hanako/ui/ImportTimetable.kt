/*
 * Creates a new timetable for imported courses, switches to it, adds the courses, then renames the
 * current semester. Each read of the store takes the flow's first emission after the preceding
 * calls.
 */
package `fun`.obdano.hanako.ui

import `fun`.obdano.hanako.timetable.data.Course
import `fun`.obdano.hanako.timetable.data.TimetableStore
import kotlinx.coroutines.flow.first

suspend fun importTimetable(
    semesterName: String,
    name: String,
    timetableStore: TimetableStore,
    courses: List<Course>,
) {
    // A blank semester name falls back to a label built from name.
    val timetableName = semesterName.ifBlank { "${name}导入" }
    timetableStore.addTimetable(timetableName)
    val latestData = timetableStore.timetableData.first()
    // Treats the last timetable as the one just added; with no timetables, nothing else happens.
    val newTimetable = latestData.timetables.lastOrNull() ?: return
    timetableStore.switchTimetable(newTimetable.id)
    timetableStore.addCourses(courses)
    val data = timetableStore.timetableData.first()
    data.semesters.find { it.id == data.currentSemesterId }?.let { sem ->
        if (semesterName.isNotBlank()) {
            // The timetable keeps its fallback name when semesterName is blank.
            timetableStore.updateSemester(sem.copy(name = semesterName))
        }
    }
}
