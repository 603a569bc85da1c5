/*
 * Runs a file import and publishes its outcome into Compose state for a result dialog: on success
 * the courses are added to the store, while an error leaves the store untouched and shows the
 * importer's message.
 */
package `fun`.obdano.hanako.timetable.ui

import android.net.Uri
import androidx.compose.runtime.MutableState
import `fun`.obdano.hanako.timetable.data.TimetableImporter
import `fun`.obdano.hanako.timetable.data.TimetableStore

internal suspend fun importTimetableFile(
  importer: TimetableImporter,
  uri: Uri,
  store: TimetableStore,
  importSuccess: MutableState<Boolean>,
  importMessage: MutableState<String>,
  importCourseCount: MutableState<Int>,
  showImportResultDialog: MutableState<Boolean>,
) {
  when (val result = importer.importFromFile(uri)) {
    is TimetableImporter.ImportResult.Success -> {
      store.addCourses(result.courses)
      importSuccess.value = true
      importMessage.value = "成功导入课程表"
      importCourseCount.value = result.courses.size
      // Set last in each branch, so the dialog opens only after the message and count are filled
      // in.
      showImportResultDialog.value = true
    }

    is TimetableImporter.ImportResult.Error -> {
      importSuccess.value = false
      importMessage.value = result.message
      importCourseCount.value = 0
      showImportResultDialog.value = true
    }
  }
}
