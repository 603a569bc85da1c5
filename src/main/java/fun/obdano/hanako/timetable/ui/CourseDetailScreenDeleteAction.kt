/*
 * Deletes the course by id, shows a short confirmation toast, then navigates back.
 */
package `fun`.obdano.hanako.timetable.ui

import android.content.Context
import android.widget.Toast
import `fun`.obdano.hanako.timetable.data.Course
import `fun`.obdano.hanako.timetable.data.TimetableStore

internal suspend fun courseDetailScreenDeleteAction(
    store: TimetableStore,
    course: Course,
    context: Context,
    onNavigateBack: () -> Unit
) {
    // Toast and navigation run only if this call returns without throwing.
    store.deleteCourse(course.id)
    Toast.makeText(context, "已删除课程", Toast.LENGTH_SHORT).show()
    onNavigateBack()
}
