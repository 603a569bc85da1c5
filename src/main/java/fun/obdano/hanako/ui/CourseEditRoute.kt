/*
 * Opens the course editor for an existing course chosen by the "courseId" navigation argument. The
 * id is matched against the current timetable's course list. The resulting course, or null, goes
 * to the editor together with the store, the current data and the section count, and the back
 * action pops the stack.
 */
package `fun`.obdano.hanako.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import `fun`.obdano.hanako.data.AuthRepository
import `fun`.obdano.hanako.timetable.data.TimetableData
import `fun`.obdano.hanako.timetable.data.TimetableStore
import `fun`.obdano.hanako.timetable.ui.CourseEditScreen

class CourseEditRoute(
    private val timetableStore: TimetableStore,
    private val navController: NavHostController,
    private val authRepository: AuthRepository?,
    private val timetableData: State<TimetableData>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Null when the entry has no arguments or no "courseId" string.
        val courseId = entry.arguments?.getString("courseId")
        // The first match wins if ids repeat. A missing or unknown id yields null, so the editor
        // gets no existing course, which is the same input the new-course route passes.
        val course = timetableData.value.courses.firstOrNull { it.id == courseId }
        CourseEditScreen(
            existingCourse = course,
            timetableStore = timetableStore,
            onBack = { navController.popBackStack() },
            sectionsPerDay = timetableData.value.settings.sectionsPerDay,
            timetableData = timetableData.value,
            authRepository = authRepository,
        )
    }
}
