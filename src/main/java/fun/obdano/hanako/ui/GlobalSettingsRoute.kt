/*
 * Shows the global settings screen with the current timetable and store. It pops the back stack on
 * back and navigates to the class_reminder route on request.
 */
package `fun`.obdano.hanako.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import `fun`.obdano.hanako.timetable.data.TimetableData
import `fun`.obdano.hanako.timetable.data.TimetableStore
import `fun`.obdano.hanako.timetable.ui.GlobalSettingsScreen

@Composable
internal fun GlobalSettingsRoute(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
    timetableStore: TimetableStore,
    navController: NavHostController,
    timetableData: State<TimetableData>
) {
    // Both lambdas are remembered per navController, so they stay the same instances across
    // recompositions that keep the controller.
    GlobalSettingsScreen(
        data = timetableData.value,
        store = timetableStore,
        onBack = remember(navController) { { navController.popBackStack() } },
        onClassReminder = remember(navController) { { navController.navigate("class_reminder") } }
    )
}
