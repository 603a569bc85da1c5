/*
 * Shows the section time editor for the entry's sectionTimeTableId argument, with the current
 * timetable and store, and pops back when the editor asks.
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
import `fun`.obdano.hanako.timetable.ui.SectionTimeEditScreen

@Composable
internal fun SectionTimeEditRoute(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
    timetableStore: TimetableStore,
    navController: NavHostController,
    timetableData: State<TimetableData>
) {
    // A missing bundle or key falls back to an empty id, so the editor is still shown instead of
    // leaving.
    val tableId = entry.arguments?.getString("sectionTimeTableId") ?: ""
    SectionTimeEditScreen(
        tableId = tableId,
        timetableData = timetableData.value,
        timetableStore = timetableStore,
        onNavigateBack = remember(navController) { { navController.popBackStack() } }
    )
}
