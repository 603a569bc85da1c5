/*
 * Shows the section time settings screen with the current timetable and store. It pops back on
 * request and opens the editor for a chosen table.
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
import `fun`.obdano.hanako.timetable.ui.SectionTimeSettingsScreen

@Composable
internal fun SectionTimeSettingsRoute(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
    timetableStore: TimetableStore,
    navController: NavHostController,
    timetableData: State<TimetableData>
) {
    // The chosen table id is appended to the path as section_time_edit/<id>. Both lambdas are
    // remembered per navController.
    SectionTimeSettingsScreen(
        timetableData = timetableData.value,
        timetableStore = timetableStore,
        onNavigateBack = remember(navController) { { navController.popBackStack() } },
        onNavigateToEdit = remember(navController) { { tableId -> navController.navigate("section_time_edit/$tableId") } }
    )
}
