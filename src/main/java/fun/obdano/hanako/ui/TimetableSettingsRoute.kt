/*
 * Shows the timetable settings hub. Each action on it goes to another route through the shared
 * NavHostController, and back pops the stack.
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
import `fun`.obdano.hanako.timetable.ui.TimetableSettingsScreen

class TimetableSettingsRoute(
  private val timetableStore: TimetableStore,
  private val navController: NavHostController,
  private val timetableData: State<TimetableData>,
) {
  @Composable
  fun Content(
    animatedScope: AnimatedContentScope,
    entry: NavBackStackEntry,
  ) {
    // Every callback is remembered per navController, so each recomposition passes the same lambda
    // instances and they are only rebuilt when the controller changes.
    TimetableSettingsScreen(
      timetableData = timetableData.value,
      timetableStore = timetableStore,
      onBack = remember(navController) { { navController.popBackStack() } },
      onNavigateToTimetableData =
        remember(navController) {
          { timetableId: String? ->
            val route = if (timetableId != null) "timetable_data/$timetableId" else "timetable_data/new"
            // Each call pushes a new entry, so going back from the data editor returns here.
            navController.navigate(route)
          }
        },
      onNavigateToAppearance = remember(navController) { { navController.navigate("timetable_appearance") } },
      onNavigateToCloudSync = remember(navController) { { navController.navigate("cloud_sync") } },
      onNavigateToDisplayRules = remember(navController) { { navController.navigate("timetable_display_rules") } },
      onNavigateToHolidays = remember(navController) { { navController.navigate("timetable_holiday_settings") } },
    )
  }
}
