/*
 * Hosts the main timetable screen and turns each of its callbacks into a navigation call by route
 * string, linking the timetable to the other screens. Clicking a course first writes it into the
 * shared selectedCourse state, then navigates to the edit route built from its id, which may be
 * null. Only the school selection callback catches failures: it logs the error and shows a long
 * toast with the exception message.
 */
package `fun`.obdano.hanako.ui

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import `fun`.obdano.hanako.data.AuthRepository
import `fun`.obdano.hanako.timetable.data.Course
import `fun`.obdano.hanako.timetable.data.TimetableData
import `fun`.obdano.hanako.timetable.data.TimetableStore
import `fun`.obdano.hanako.timetable.ui.TimetableScreen

class TimetableRoute(
    private val timetableStore: TimetableStore,
    private val navController: NavHostController,
    private val context: Context,
    private val authRepository: AuthRepository?,
    private val timetableData: State<TimetableData>,
    private val selectedCourse: MutableState<Course?>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        TimetableScreen(
            timetableData = timetableData.value,
            timetableStore = timetableStore,
            onCourseClick = { course ->
                selectedCourse.value = course
                navController.navigate(courseEditRoute(course?.id))
            },
            onCourseDetail = { course ->
                // Navigate to course detail
                navController.navigate("course_detail/${course.id}")
            },
            onSemesterSettings = {
                navController.navigate("timetable_semester_settings")
            },
            onTimetableSettings = {
                navController.navigate("timetable_settings")
            },
            onGlobalSettings = {
                navController.navigate("global_settings")
            },
            onAddedCourses = {
                navController.navigate("added_courses")
            },
            onSectionTimeSettings = {
                navController.navigate("section_time_settings")
            },
            onSchoolSelect = {
                try {
                    navController.navigate("school_select")
                } catch (e: Throwable) {
                    Log.e("HanakoApp", "Navigate to school select failed", e)
                    // Uses the context given at construction. The text means "navigation failed"
                    // and is followed by the exception message, which may be null.
                    Toast.makeText(context, "导航失败: ${e.message}", Toast.LENGTH_LONG).show()
                }
            },
            onTimetableManager = {
                navController.navigate("timetable_manager")
            },
            onTimetableDataEdit = { timetableId ->
                navController.navigate(if (timetableId != null) "timetable_data/$timetableId" else "timetable_data/new")
            },
            onFaq = {
                navController.navigate("faq")
            },
            onAbout = {
                navController.navigate("timetable_about")
            },
            authRepository = authRepository,
        )
    }
}
