/*
 * Composable route that opens the course editor with no existing course. It passes the editor the
 * shared timetable store, the current timetable snapshot and that snapshot's sections-per-day
 * setting. Its invoke takes the navigation scope and back stack entry, and the back action pops
 * the navigation stack.
 */
package `fun`.obdano.hanako.ui

import android.util.Log
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import `fun`.obdano.hanako.data.AuthRepository
import `fun`.obdano.hanako.timetable.data.TimetableData
import `fun`.obdano.hanako.timetable.data.TimetableStore
import `fun`.obdano.hanako.timetable.ui.CourseEditScreen

class CourseEditNewRoute(
    private val authRepository: AuthRepository?,
    private val timetableStore: TimetableStore,
    private val navController: NavHostController,
    private val timetableData: State<TimetableData>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Logs only whether an auth repository was supplied, as a boolean, so runs with and
        // without one can be told apart in the log.
        Log.d("HanakoApp", "CourseEdit route: authRepository=${authRepository != null}")
        CourseEditScreen(
            existingCourse = null,
            timetableStore = timetableStore,
            onBack = { navController.popBackStack() },
            sectionsPerDay = timetableData.value.settings.sectionsPerDay,
            timetableData = timetableData.value,
            authRepository = authRepository,
        )
    }
}
