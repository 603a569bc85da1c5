/*
 * Shows the semester settings screen for the current timetable data. It hands the screen the
 * shared store for making changes and a back action that pops the navigation stack.
 */
package `fun`.obdano.hanako.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import `fun`.obdano.hanako.timetable.data.TimetableData
import `fun`.obdano.hanako.timetable.data.TimetableStore
import `fun`.obdano.hanako.timetable.ui.SemesterSettingsScreen

class SemesterSettingsRoute(
    private val timetableStore: TimetableStore,
    private val navController: NavHostController,
    private val timetableData: State<TimetableData>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        SemesterSettingsScreen(
            timetableData = timetableData.value,
            timetableStore = timetableStore,
            onBack = { navController.popBackStack() },
        )
    }
}
