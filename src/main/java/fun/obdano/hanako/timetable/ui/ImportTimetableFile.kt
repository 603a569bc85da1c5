/*
 * Imports a timetable file and reports the outcome through a callback with a success flag, a
 * message and a course count; an error always reports zero courses.
 */
package `fun`.obdano.hanako.timetable.ui

import android.net.Uri
import `fun`.obdano.hanako.timetable.data.TimetableImporter
import `fun`.obdano.hanako.timetable.data.TimetableStore

private suspend fun importTimetableFile(
    importer: TimetableImporter,
    uri: Uri,
    timetableStore: TimetableStore,
    onImportComplete: (Boolean, String, Int) -> Unit
) {
    when (val result = importer.importFromFile(uri)) {
        is TimetableImporter.ImportResult.Success -> {
            // The courses are stored before the callback runs, so success is reported only after
            // they have been added.
            timetableStore.addCourses(result.courses)
            onImportComplete(true, "成功导入课程表", result.courses.size)
        }
        is TimetableImporter.ImportResult.Error -> {
            onImportComplete(false, result.message, 0)
        }
    }
}
