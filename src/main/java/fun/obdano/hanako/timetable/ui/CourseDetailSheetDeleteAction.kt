/*
 * Deletes the course by id, shows a short confirmation toast, then dismisses the sheet.
 */
package `fun`.obdano.hanako.timetable.ui

import android.content.Context
import android.widget.Toast
import `fun`.obdano.hanako.timetable.data.Course
import `fun`.obdano.hanako.timetable.data.TimetableStore

internal suspend fun courseDetailSheetDeleteAction(
    store: TimetableStore,
    course: Course,
    context: Context,
    onDismiss: () -> Unit
) {
    store.deleteCourse(course.id)
    Toast.makeText(context, "已删除课程", Toast.LENGTH_SHORT).show()
    // Reached only after the delete returns without throwing.
    onDismiss()
}
