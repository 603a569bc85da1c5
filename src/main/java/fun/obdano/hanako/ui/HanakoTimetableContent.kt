/*
 * Shows the timetable tab only when at least one timetable exists. It passes the current
 * TimetableData to TimetableScreen and turns each callback into navigation to a fixed route
 * string. Course clicks first store the clicked course in selectedCourse and then navigate to the
 * route built by courseEditRoute. Only the school-select navigation is guarded.
 */
package `fun`.obdano.hanako.ui

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import `fun`.obdano.hanako.data.AuthRepository
import `fun`.obdano.hanako.timetable.data.Course
import `fun`.obdano.hanako.timetable.data.TimetableData
import `fun`.obdano.hanako.timetable.data.TimetableStore
import `fun`.obdano.hanako.timetable.ui.TimetableScreen

/** Timetable tab: wraps TimetableScreen with navigation callbacks. */
@Composable
internal fun HanakoTimetableContent(
    timetableData: State<TimetableData>,
    timetableStore: TimetableStore,
    navController: NavHostController,
    context: Context,
    authRepository: AuthRepository,
    selectedCourse: MutableState<Course?>
) {
    // When the timetables list is empty, nothing is composed. Reading timetableData.value here
    // ties this composable to the state, so it recomposes once timetables appear.
    if (timetableData.value.timetables.isNotEmpty()) {
        // Reads the state once, so TimetableScreen receives one consistent snapshot for this
        // composition.
        val data = timetableData.value
        TimetableScreen(
            timetableData = data,
            timetableStore = timetableStore,
            onCourseClick = { course ->
                selectedCourse.value = course
                navController.navigate(courseEditRoute(course?.id))
            },
            onCourseDetail = { course -> navController.navigate("course_detail/${course.id}") },
            onSemesterSettings = { navController.navigate("timetable_semester_settings") },
            onTimetableSettings = { navController.navigate("timetable_settings") },
            onGlobalSettings = { navController.navigate("global_settings") },
            onAddedCourses = { navController.navigate("added_courses") },
            onSectionTimeSettings = { navController.navigate("section_time_settings") },
            onSchoolSelect = {
                runCatching { navController.navigate("school_select") }
                    .onFailure {
                        // A failed navigation is logged with its throwable and shown to the user
                        // as a long toast. This keeps an unknown or broken route from escaping the
                        // click handler.
                        Log.e("HanakoApp", "Navigate to school select failed", it)
                        Toast.makeText(context, "导航失败: ${it.message}", Toast.LENGTH_LONG).show()
                    }
            },
            onTimetableManager = { navController.navigate("timetable_manager") },
            onTimetableDataEdit = { tableId ->
                navController.navigate(if (tableId != null) "timetable_data/$tableId" else "timetable_data/new")
            },
            onFaq = { navController.navigate("faq") },
            onAbout = { navController.navigate("timetable_about") },
            authRepository = authRepository
        )
    }
}
